/*
 * Robolectric tests drive AudioCacheService as the screens do: binding to it or starting it by
 * intent, downloading from a local HTTP server on a free port, and checking broadcasts, stored
 * files, saved cache files and notifications. setUp serves three paths and registers a local
 * receiver that collects every AudioCache broadcast into `received`; await waits for one broadcast
 * by name and removes it. pump delivers queued service starts, running those of the cache's own
 * classes and only recording any other start in `otherStarts`. restart destroys the service and
 * forgets the static caches, so a later bind behaves as after a process restart.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the screens do, with a small HTTP server on 127.0.0.1 and the
 * services it starts run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Service classes that pump actually runs; a start of any other class is only recorded.
     */
    private static final List<String> CACHE_SERVICES = Arrays.asList(AudioCacheService.class.getName(),
            FileDownloader.class.getName(), AudioCacheLoader.class.getName(),
            AudioCacheSaver.class.getName(), AudioCacheUpdater.class.getName());
    /**
     * 40000 bytes, each set to 7 in setUp, so a stored file can be compared byte for byte with
     * what was served.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Starts such as the autoplay PLAY intent are kept here so tests can count them; they are
     * never run.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private int startId;
    private HttpServer server;
    private String base;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 takes a free port, so no retry is needed; base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", ex -> respond(ex, "audio/wav", AUDIO));
        // An HTML type gives the download a MIME type that the service refuses.
        server.createContext("/page.html", ex -> respond(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 makes the response chunked; 500 chunks of 1 kB, 20 ms apart, keep the
            // download going for about 10 s, so it can be cancelled.
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // All nine broadcast names are registered; with the default category in the filter,
        // broadcasts that carry that category still match.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        forgetCaches();
        server.stop(0);
    }

    @Test
    public void downloadWithAutoplayStoresFilePlaysOnceAndSavesCache() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("audio_cache.dat");
        // A pending start of AudioService's PLAY action, passed to download() as its last
        // argument.
        PendingIntent autoplay = PendingIntent.getService(app, 1,
                new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService"),
                PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "/song.wav";
        assertTrue(cache.download(uri, false, true, autoplay));

        Intent downloaded = await("DOWNLOADED");
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The file is stored directly inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // SAVED names the cache file that was written.
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Exactly one start outside the cache services: the PLAY action from the pending intent.
        assertEquals(1, otherStarts.size());
        assertEquals(PREFIX + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertNull(downloadNotification());
    }

    @Test
    public void enqueuedDownloadIsLoadedBackAfterRestart() throws Exception {
        String uri = downloadAndSave("audio_cache.dat");

        AudioCacheService cache = restart();
        cache.selectCache("audio_cache.dat");
        // Selecting the cache file after restart triggers a load; LOADED marks its completion.
        await("LOADED");
        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(cache.getCachePath(item.fileName)).exists());
    }

    @Test
    public void screenCacheFileIsMergedAndDeleted() throws Exception {
        String uri = downloadAndSave("Audio482539_cache.dat");

        AudioCacheService cache = restart();
        cache.selectCache("audio_cache.dat");
        // Merging the screen's cache file brings its entries into the selected cache and then
        // deletes that file, which pump waits for.
        cache.mergeCacheFile("Audio482539_cache.dat");
        await("LOADED");
        assertTrue(cache.getCacheItem(uri).downloaded);
        File screenFile = app.getFileStreamPath("Audio482539_cache.dat");
        pump(() -> !screenFile.exists());
    }

    @Test
    public void refusedMimeTypeEndsAsError() throws Exception {
        AudioCacheService cache = bind();
        String uri = base + "/page.html";
        cache.download(uri, false, false, null);

        Intent error = await("ERROR");
        // The error broadcast's file extra includes the refused MIME type.
        assertTrue(error.getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelEndsAsCancelled() throws Exception {
        AudioCacheService cache = bind();
        String uri = base + "/slow.wav";
        cache.enqueueDownload(uri);
        await("DOWNLOADING");

        cache.cancelDownload(uri);
        // Cancellation is asynchronous, so the state is polled.
        pump(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.getCacheItem(uri).downloaded);
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void downloadAndDeleteIntentsWorkWhenNotBound() throws Exception {
        String uri = base + "/song.wav";
        // A plain start intent with no bind; pump delivers it to a service it creates.
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        File file = new File(await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.exists());

        app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(uri, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadsThatStartNothingLeaveNoNotification() throws Exception {
        AudioCacheService cache = bind();
        String uri = base + "/song.wav";
        cache.download(uri, false, false, null);
        await("DOWNLOADED");

        // A second download of a stored URL still returns true and answers with ALREADY_IN_CACHE.
        assertTrue(cache.download(uri, false, false, null));
        await("ALREADY_IN_CACHE");
        assertNull(downloadNotification());

        // With no active network the download is refused, no notification is left and the service
        // leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/other.wav", false, false, null));
        assertNull(downloadNotification());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Binds with AudioCache.action.START and takes the service from the binder, as a screen does.
     */
    private AudioCacheService bind() {
        Intent start = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create();
        // Stored under its class name, so pump delivers later starts to this same instance.
        running.put(AudioCacheService.class.getName(), controller);
        // The service object is taken from the binder's service reference, the same way a screen
        // obtains it.
        return (AudioCacheService) ((AudioBinder<?>) controller.get().onBind(start)).service.get();
    }

    /**
     * Ends the service and, as the process ends with it, the maps it held in memory.
     */
    private AudioCacheService restart() {
        // Removed from the map so the next bind creates a fresh instance.
        running.remove(AudioCacheService.class.getName()).destroy();
        forgetCaches();
        return bind();
    }

    private void forgetCaches() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio482539_cache.dat", null);
    }

    private String downloadAndSave(String cacheFile) throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache(cacheFile);
        String uri = base + "/song.wav";
        assertTrue(cache.enqueueDownload(uri));
        await("DOWNLOADED");
        await("SAVED");
        return uri;
    }

    private android.app.Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private Intent await(String name) throws Exception {
        // A one-element array lets the lambda pass the matching intent out.
        Intent[] hit = new Intent[1];
        pump(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                    // Removing inside the loop is safe only because the method returns at once;
                    // each broadcast is consumed, so awaiting a name twice needs two broadcasts.
                    received.remove(intent);
                    hit[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    /**
     * Runs the services that were started and the main looper until done holds, for at most 10 s.
     */
    @SuppressWarnings("unchecked")
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                // Starts of services outside the cache list, such as the autoplay PLAY, are
                // recorded but never created.
                if (!CACHE_SERVICES.contains(name)) {
                    otherStarts.add(started);
                    continue;
                }
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<Service>) Class.forName(name), started).create();
                    running.put(name, controller);
                }
                // Each delivered start gets a fresh, increasing start id.
                controller.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Sleeps between passes so the server's threads and the download workers can make
            // progress.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is declared before the body is written in a single call.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
