package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The features of the playlist screen Audio517807, run as a user runs them: the services bound and
 * started as the system does, the remote entries served on 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio517807Test {
    /**
     * Package prefix from which the service action strings below are built.
     */
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    /**
     * URL of the second list entry; it keys the fake metadata and the cache items, and it appears
     * in the expected share text.
     */
    private static final String TWO = "http://localhost:8089/audio/two.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, filled lazily by service(); tearDown destroys every
     * one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Pre-incremented for each delivered start, so the first startCommand gets id 1 and no id
     * repeats within a test.
     */
    private int startId;
    private HttpServer server;
    /**
     * Volatile because the server's handler threads read it while the test thread sets it; when
     * true, two.wav trickles out for about 10 s, so a download stays in DOWNLOADING long enough to
     * be cancelled.
     */
    private volatile boolean slow;
    private ActivityController<Audio517807> controller;
    private Audio517807 screen;

    @Before
    public void setUp() throws Exception {
        // A duration of 100000 ms is why the total reads 1:40 and why a twentieth of the track is
        // 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        serve();
        // Both binds must be answerable before launch(), since the screen binds to these services
        // while it is being set up.
        bindable(AudioService.class, PREFIX + "audio.action.START");
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
        launch();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        // Registering null under each cache file name drops the in-memory caches, as a process end
        // would, so entries from one test do not reach the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio517807_cache.dat", null);
        // Stopping with no delay frees port 8089, which the next test's serve() retries for.
        server.stop(0);
    }

    @Test
    public void listsTheTracksAndATapPlaysWithTheControlsFollowing() throws Exception {
        assertEquals("One", title(0));
        // Position 4 is one of the m3u's entries, titled by its file name.
        assertEquals("the m3u's tracks", "three.wav", title(4));

        row(1).performClick();
        // Playback starts through service starts and looper work, so it is only visible after
        // pumping.
        pump(() -> player().isPlaying());
        assertEquals("Two", text(R.id.track_title));
        // The 100000 ms duration set in setUp, formatted as minutes and seconds.
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The row being played shows its state marker.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPausePreviousNextSeekAndStop() throws Exception {
        row(0).performClick();
        pump(() -> player().isPlaying());
        tap(R.id.pause);
        // Waits for the button swap as well, since the player can report pause before the bar is
        // refreshed.
        pump(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        tap(R.id.play);
        pump(() -> player().isPlaying());
        tap(R.id.next);
        pump(() -> player().isPlaying() && "Two".equals(text(R.id.track_title)));
        tap(R.id.prev);
        pump(() -> player().isPlaying() && "One".equals(text(R.id.track_title)));

        // A key on the bar moves it a twentieth of the track, as a drag would.
        screen.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 100000 ms / 20 = 5000 ms, shown as 0:05; the next assertion checks that the player
        // moved, not just the label.
        pump(() -> "0:05".equals(text(R.id.time_current)));
        assertTrue(player().getCurrentPosition() >= 5000);

        tap(R.id.stop);
        pump(() -> player().isStopped());
        // Stopping clears the title and brings the play button back.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromBarAndMenuAreKeptAcrossRestarts() throws Exception {
        // Sets shuffle off through the menu first, so the bar's tap turns it on and gives a known
        // toast.
        option(R.id.shuffle_mode_off);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertTrue(option(R.id.repeat_mode_all));

        // The screen is recreated while the services keep running, so the checks below show that
        // the new screen reads the modes back rather than resetting them.
        controller.pause().stop().destroy();
        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void sharesFromTheToolbarAndFromATrack() throws Exception {
        row(1).performClick();
        // Sharing from the toolbar needs a prepared current track; its text carries that track's
        // title and URL.
        pump(() -> player().isPrepared());
        option(R.id.share);
        assertEquals("Listening to Two " + TWO, shared());

        // Row 0's context item of group 4 shares a text with the title only.
        contextItem(0, 4);
        assertEquals("Listening to One", shared());
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() throws Exception {
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item's action view stays expanded while the list reloads and collapses once
        // loading ends.
        assertTrue(refresh.isActionViewExpanded());
        pump(() -> !refresh.isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        // With h320dp not all five rows fit. With nothing played yet, the option only shows a
        // toast.
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        list().scrollToPosition(4);
        // Row 4 must be laid out before it can be clicked.
        pump(() -> holder(4) != null);
        row(4).performClick();
        list().scrollToPosition(0);
        // Waits until row 4 has scrolled out of view, so the last pump can only pass if the option
        // scrolls back to it.
        pump(() -> holder(4) == null);
        option(R.id.goto_current_track);
        pump(() -> holder(4) != null);
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // The shadow retriever returns these values only for this exact data source URL.
        ShadowMediaMetadataRetriever.addMetadata(TWO, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(TWO, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        contextItem(1, 6);
        // The info dialog is filled asynchronously, so its title is polled.
        pump(() -> "Two".equals(info(R.id.title_text)));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("2018", info(R.id.year_text));
        // No album was added for this URL, so its line is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        // Robolectric prepares a managed dialog only when it creates it, so the shown one is dropped.
        screen.removeDialog(2);
        contextItem(0, 6);
        pump(() -> "One".equals(info(R.id.title_text)));
        // The asset entry shows a description in place of remote metadata.
        assertEquals("A tone in the app", info(R.id.description_text));

        screen.removeDialog(2);
        contextItem(2, 6);
        pump(() -> info(R.id.title_text).startsWith("Live radio"));
        // The title and the bitrate checked next both appear in the status page served at /7.html.
        assertEquals("Live radio\n\nBand - Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void trackInfoOfAnAssetShowsAfterARotationWhileTheListLoads() throws Exception {
        // Asks for the asset's info, then recreates the screen while that request is still under
        // way.
        contextItem(0, 6);
        controller.recreate();
        // The controller now holds a new activity; keeping the old reference would make the
        // helpers read stale views.
        screen = controller.get();
        // The system shows the progress dialog again after recreation; Robolectric saves no managed dialog.
        screen.showDialog(3);
        pump(() -> "One".equals(info(R.id.title_text)));
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainAfterARotation() throws Exception {
        controller.pause().stop().destroy();
        // Built without fromNotification and with AutoPlayTrack 1, so the screen starts row 1 by
        // itself.
        controller = Robolectric.buildActivity(Audio517807.class, new Intent(app, Audio517807.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        pump(() -> player().isPlaying());
        assertEquals("Two", player().getNowPlayingText());
        tap(R.id.stop);
        pump(() -> player().isStopped());
        controller.recreate();
        screen = controller.get();
        // A fixed wait in place of a condition, because the point is that nothing starts: pump
        // only returns once a full second has passed.
        long end = System.currentTimeMillis() + 1000;
        pump(() -> System.currentTimeMillis() > end);
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(player().isStopped());
    }

    @Test
    public void setsAsAlarmSoundOnceWritingSettingsIsAllowed() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // Write-settings access starts out denied, so the screen has to send the user to the
        // system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With storage granted and mounted, the denied write-settings access is the only refusal
        // set up here.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextItem(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed first, then the result is delivered as the settings screen would
        // return it.
        shadowOf(screen).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        pump(() -> Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT) != null);

        // Row 2 is the live stream, which is refused with a toast.
        contextItem(2, 1);
        assertEquals("A live stream cannot be set as Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadThenPlay() throws Exception {
        contextItem(1, 11);
        // Both the finished download and the playback that follows are awaited.
        pump(() -> cache().getCacheItem(TWO).downloaded && player().isPlaying());
        assertEquals("Two", player().getNowPlayingText());
    }

    @Test
    public void downloadCancelAndDelete() throws Exception {
        contextItem(1, 12);
        pump(() -> cache().getCacheItem(TWO).downloaded);
        // The stored file's path comes from the cache item's file name, not from the URL.
        File file = new File(cache().getCachePath(cache().getCacheItem(TWO).fileName));
        assertTrue(file.exists());
        contextItem(1, 19);
        // Group 19 removes the stored file.
        pump(() -> !file.exists());

        // Set before the second download, so it is still running when the cancel arrives.
        slow = true;
        contextItem(1, 12);
        pump(() -> cache().getCacheItem(TWO).state == CacheItem.CacheState.DOWNLOADING);
        contextItem(1, 13);
        pump(() -> cache().getCacheItem(TWO).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().getCacheItem(TWO).downloaded);
    }

    @Test
    public void playRewindPauseAndStopATrackFromItsMenu() throws Exception {
        contextItem(1, 14);
        pump(() -> player().isPlaying());
        // Advances the main looper clock 5 s, moving the fake player's position with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player().getCurrentPosition() >= 5000);
        assertFalse("0:00".equals(text(R.id.time_current)));
        contextItem(1, 18);
        pump(() -> "0:00".equals(text(R.id.time_current)));
        contextItem(0, 16);
        // Row 1 is the current track, so the pause item of row 0 is ignored.
        assertTrue("another track's pause does nothing", player().isPlaying());
        contextItem(1, 16);
        pump(() -> player().isPaused());
        contextItem(1, 17);
        pump(() -> player().isStopped());
    }

    @Test
    public void menuOpensSettings() {
        // Runs the settings item as if chosen from the menu; it reports true when handled.
        assertTrue(menu().performIdentifierAction(R.id.settings, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opened as from the playback notification, so that no track starts by itself. */
    private void launch() throws Exception {
        Intent intent = new Intent(app, Audio517807.class).putExtra("fromNotification", true);
        controller = Robolectric.buildActivity(Audio517807.class, intent).setup();
        screen = controller.get();
        // Also waits for row 0 to be laid out, since row() and title() fail on a position with no
        // view holder.
        pump(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5 && holder(0) != null);
    }

    /** Serves two.wav (slowly when asked) and the stream's status page 7.html. */
    private void serve() throws Exception {
        // A previous test's server may still hold port 8089, so binding is retried every 100 ms
        // for up to 10 s before the error is thrown.
        for (long end = System.currentTimeMillis() + 10000; server == null; Thread.sleep(100)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
            }
        }
        server.createContext("/audio/two.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 makes the response chunked for the slow case; otherwise 40000 matches the
            // 40 chunks of 1000 bytes written below.
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, slow ? 0 : 40000);
            // Write errors, such as the client closing the stream when a download is cancelled,
            // end the response quietly.
            try (java.io.OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 500 : 40); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(slow ? 20 : 0);
                }
            } catch (Exception ignored) {
            }
        });
        server.createContext("/7.html", ex -> {
            // In ISO-8859-1 each character is one byte, so the declared length matches the text.
            byte[] page = "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes("ISO-8859-1");
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        // A cached pool keeps a slow two.wav response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The service answers the screen's bind with its own binder, as the system hands it over. */
    private void bindable(Class<? extends Service> type, String action) throws Exception {
        Intent bind = new Intent(action, null, app, type);
        // The service is created here, and its own binder is what the screen's bindService
        // receives; later starts reach this same instance through service().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(bind).onBind(bind));
    }

    @SuppressWarnings("unchecked")
    private Service service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            // Builds at most one service per class name, from the first intent that names it.
            running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
        }
        return running.get(name).get();
    }

    private AudioService player() {
        // Valid only after bindable() has created the service in setUp.
        return (AudioService) running.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** Runs started services, their workers and the main looper until done holds (10 s at most). */
    private void pump(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Delivers every start queued since the last pass, creating the service if no test
            // code has bound to it yet.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                service(started);
                running.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        // The dialog title in the message shows what the info dialog held when the wait ran out.
        fail("timed out [" + info(R.id.title_text) + "]");
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Null when the position has no laid-out view; row() then fails.
        return list().findViewHolderForAdapterPosition(position);
    }

    private View row(int position) {
        return holder(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when there is no dialog or no such view, so polling conditions
        // can call it early.
        TextView view = dialog != null ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : "";
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean option(int id) {
        // Returns whether the screen handled the item.
        return screen.onOptionsItemSelected(menu().findItem(id));
    }

    /** A long press on the row builds its menu; the item of that group is then chosen. */
    private boolean contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's long-press listener fills the menu; the first item of the wanted group is then
        // chosen.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private String shared() {
        // Takes the next started activity, so each call reads the newest share not yet checked.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
