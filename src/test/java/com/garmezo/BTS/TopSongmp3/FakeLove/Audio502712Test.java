package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The playlist screen Audio502712 as a user runs it: launched, its services bound and started as the
 * system does, and its views, menus and context menu used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio502712Test {
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    private static final String TWO = "http://localhost:8089/audio/two.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name. bindable and pump both add to it, and tearDown destroys every
     * entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every intent pump delivered, in order; the refresh test reads the last one.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Increased for each delivered start, so every start command gets an id that no earlier start
     * had.
     */
    private int startId;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's request threads, hence volatile.
     */
    private volatile boolean slow;
    private ActivityController<Audio502712> controller;
    private Audio502712 screen;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Robolectric's player decodes nothing: every source is a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both services are created before any screen launches, so the screen's first bind finds
        // them.
        audio = (AudioService) bindable(PREFIX + "audio.action.START", AudioService.class);
        cache = (AudioCacheService) bindable(PREFIX + "AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stopped, the screen leaves no receiver in LocalBroadcastManager, which outlives the test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Passes null to registerCache for both cache file names, so the next test does not find
        // this test's caches.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio502712_cache.dat", null);
    }

    @Test
    public void theListShowsEachEntryWithThePlaylistExpanded() {
        launch(new Intent());
        assertEquals("BTS Playlist", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = {"One", "Two", "Live radio", "two.wav", "three.wav"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        // A fresh launch plays row 0, so row 0's state marker is already visible.
        assertEquals("A tone from the app", ((TextView) row(0).findViewById(R.id.description_text)).getText().toString());
        // A fresh launch plays the first track.
        assertEquals("One", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        launch(new Intent());
        row(1).performClick();
        // Done when the service reports Two. The controls are read after that, once the screen has
        // caught up.
        pump(() -> audio.isPlaying() && "Two".equals(audio.getNowPlayingText()));
        assertEquals("Two", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void theBarPlaysPausesSkipsSeeksAndStops() {
        launch(new Intent());
        click(R.id.pause);
        pump(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        pump(audio::isPlaying);
        click(R.id.next);
        pump(() -> audio.isPlaying() && "Two".equals(text(R.id.track_title)));
        click(R.id.prev);
        pump(() -> audio.isPlaying() && "One".equals(text(R.id.track_title)));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Acts as if the user dragged the seek bar to 30000. The service must then report at least
        // 30000 ms, which the label shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump(() -> audio.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.stop);
        // Waits until the seek bar is back at 0, so the label assertions read the state after the
        // stop.
        pump(() -> audio.isStopped() && seekBar.getProgress() == 0);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreKeptAcrossRestarts() {
        launch(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The menu overrides the bar: shuffle off, then on again, and repeat all in place of
        // repeat one.
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The relaunched screen checks the stored modes in its menu, and the same service keeps
        // them.
        controller.pause().stop().destroy();
        launch(new Intent());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void sharesFromTheToolbarAndFromATrack() {
        launch(new Intent());
        assertTrue(screen.onOptionsItemSelected(option(R.id.share)));
        assertEquals("Listening to One", shared());
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Two " + TWO, shared());
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        launch(new Intent());
        MenuItem refresh = option(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        pump(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        // Refresh sends an EXPAND start to the playlist manager; it is the last intent pump
        // delivered.
        assertEquals(PREFIX + "Audio502712.PlaylistManager.action.EXPAND", started.get(started.size() - 1).getAction());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void goToCurrentTrackScrollsToIt() {
        // Opened on the last track, as the launch extra asks.
        launch(new Intent().putExtra("AutoPlayTrack", 4));
        assertEquals("three.wav", audio.getNowPlayingText());
        frame();
        // A null holder means row 4 is off screen until goto_current_track scrolls to it.
        assertNull(list().findViewHolderForAdapterPosition(4));
        assertTrue(screen.onOptionsItemSelected(option(R.id.goto_current_track)));
        frame();
        assertNotNull(list().findViewHolderForAdapterPosition(4));
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        serve();
        ShadowMediaMetadataRetriever.addMetadata(TWO, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        Dialog info = trackInfo(0);
        assertEquals("One", text(info, R.id.title_text));
        assertEquals("A tone from the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        info = trackInfo(1);
        assertEquals("Two", text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));

        info = trackInfo(2);
        // The stream's title is the entry's title and the song from the status page, separated by
        // a blank line.
        assertEquals("Live radio\n\nSong Title", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 3 (5 unique)"));
    }

    @Test
    public void trackInfoOfAnAssetShowsAfterARotationWhileTheListLoads() {
        launch(new Intent());
        pick(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // The system shows the progress dialog again after recreation; Robolectric saves no managed dialog.
        screen.showDialog(3);
        pump(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("One", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainAfterARotation() {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        click(R.id.stop);
        pump(audio::isStopped);
        controller.recreate();
        screen = controller.get();
        long end = System.currentTimeMillis() + 1000;
        pump(() -> System.currentTimeMillis() > end);
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(audio.isStopped());
    }

    @Test
    public void trackInfoWithNothingPendingClosesItsProgressDialog() {
        launch(new Intent());
        // As when dialog 3 comes back after a restart with no request left.
        screen.showDialog(3);
        // Robolectric's removeDialog forgets the dialog without closing its window.
        pump(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(new Intent());
        pick(0, R.string.audio_context_menu_ringtone);
        // The app asks for storage, and the user allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pump(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
        pick(0, R.string.audio_context_menu_notification_sound);
        pump(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
        pick(0, R.string.audio_context_menu_alarm_sound);
        pump(() -> Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT) != null);

        // Row 2 is the live stream, which cannot be set as a ringtone; a toast says so instead.
        pick(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheContextMenu() throws Exception {
        serve();
        // With slow on, each 1 KB piece waits 50 ms, so the download stays DOWNLOADING long enough
        // to be cancelled.
        slow = true;
        launch(new Intent());
        pick(1, R.string.audio_context_menu_download);
        pump(() -> cache.getCacheItem(TWO).state == CacheItem.CacheState.DOWNLOADING);
        pick(1, R.string.audio_context_menu_cancel_download);
        pump(() -> cache.getCacheItem(TWO).state == CacheItem.CacheState.CANCELLED);

        // Full speed, so the second download finishes quickly.
        slow = false;
        pick(1, R.string.audio_context_menu_download);
        pump(() -> cache.getCacheItem(TWO).downloaded);
        File file = new File(cache.getCachePath(TWO));
        assertTrue(file.exists());
        pick(1, R.string.audio_context_menu_delete_download);
        // The flag falls on the main thread after the worker has deleted the file.
        pump(() -> !cache.getCacheItem(TWO).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void downloadThenPlayPlaysTheTrackOnceStored() throws Exception {
        serve();
        launch(new Intent());
        pick(1, R.string.audio_context_menu_download_and_play);
        // Download and play waits for the stored file to be downloaded before Two plays.
        pump(() -> cache.getCacheItem(TWO).downloaded && audio.isPlaying() && "Two".equals(text(R.id.track_title)));
    }

    @Test
    public void theContextMenuPlaysPausesRewindsAndStopsATrack() {
        launch(new Intent());
        pick(1, R.string.audio_context_menu_play);
        pump(() -> audio.isPlaying() && "Two".equals(audio.getNowPlayingText()));
        // Pausing a row that is not playing changes nothing; one pump pass gives the pause a
        // chance to act before the check.
        pick(0, R.string.audio_context_menu_pause);
        pump(() -> true);
        assertTrue("only the current row pauses", audio.isPlaying());
        pick(1, R.string.audio_context_menu_pause);
        pump(audio::isPaused);
        pick(1, R.string.audio_context_menu_play);
        pump(audio::isPlaying);
        // Five seconds of looper time move playback to at least 5000 ms, so the restart that
        // follows can be seen to bring it back under 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(audio.getCurrentPosition() >= 5000);
        pick(1, R.string.audio_context_menu_restart);
        pump(() -> audio.getCurrentPosition() < 1000);
        pick(1, R.string.audio_context_menu_stop);
        pump(audio::isStopped);
    }

    @Test
    public void settingsOpenFromTheMenu() {
        launch(new Intent());
        assertTrue(screen.onOptionsItemSelected(option(R.id.settings)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the screen as the launcher does and waits for its expanded list. */
    private void launch(Intent intent) {
        // setClassName makes the intent explicit while keeping the extras the caller put in it.
        // setup runs the screen through create, start and resume.
        controller = Robolectric.buildActivity(Audio502712.class, intent.setClassName(app, Audio502712.class.getName())).setup();
        screen = controller.get();
        // The launch is done when the expanded list has five entries and playback has begun.
        pump(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5 && audio.isPlaying());
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** Lets a frame pass, so that the list is laid out. */
    private static void frame() {
        // 50 ms of main-looper time, enough for a pending layout pass to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View row(int position) {
        frame();
        // Lays the list out first; the holder is null, and this line throws, for a row still off
        // screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Opens the screen, asks for the row's track info and returns the info dialog once it shows. Each time
     * on a new screen: Robolectric prepares a managed dialog only when it creates it.
     */
    private Dialog trackInfo(int position) {
        // The previous screen is destroyed, so its managed dialogs do not carry over.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        launch(new Intent());
        pick(position, R.string.audio_context_menu_track_info);
        pump(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Serves two.wav and the stream server's status page on localhost:8089, as the track arrays expect. */
    private void serve() throws Exception {
        byte[] wav;
        try (InputStream in = app.getAssets().open("audio/two.wav")) {
            // available() is used as the asset's size. The assertion then confirms that a single
            // read filled the whole buffer.
            wav = new byte[in.available()];
            assertEquals(wav.length, in.read(wav));
        }
        // Another test run may hold the port for a while.
        for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                assertTrue("port 8089 stays taken", System.currentTimeMillis() < end);
            }
        }
        server.createContext("/audio/two.wav", exchange -> respond(exchange, "audio/wav", wav));
        server.createContext("/7.html", exchange -> respond(exchange, "text/html", "<html><body>3,1,7,100,5,128,Song Title</body></html>".getBytes()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Sends the body; while slow, in 1 KB pieces 50 ms apart. */
    private void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes the body 1024 bytes at a time; the last piece is what remains. For example,
            // 2500 bytes go out as 1024, 1024 and 452.
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                if (slow) {
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException | IOException ignored) {
        }
    }

    /** Opens the row's context menu as a long press does and picks the entry with that title. */
    private void pick(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the entry's visible title string, so the test follows the menu text
            // instead of item ids.
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title) + " for row " + position);
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A service the screens bind: created once, its binder handed to every bind with that action. */
    private Service bindable(String action, Class<? extends Service> type) {
        // An explicit intent with the action the screens bind with. A bind whose intent matches
        // this one gets this service's binder.
        Intent intent = new Intent(action, null, app, type);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), service);
        // onBind is called once here, and its binder is returned to every matching bindService
        // call for the rest of the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return service.get();
    }

    /**
     * Hands each started intent to its service (created on its first start, as the system does) and runs the
     * main thread while the services' workers run on their own, until done holds; at most 10 s.
     */
    @SuppressWarnings("unchecked")
    private void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains every start queued since the last pass before idling the looper.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                // A service that was never bound is created on its first start, as the system
                // would do.
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                // Runs the service's start command with flags 0 and the next start id.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs everything due on the main looper now, without moving its clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The timeout is checked only after done, so a condition that is met on the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A 10 ms real-time pause lets the services' worker threads and the HTTP server
                // make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
