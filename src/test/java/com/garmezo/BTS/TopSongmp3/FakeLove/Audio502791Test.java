/*
 * Drives the playlist screen Audio502791 under Robolectric through its buttons, toolbar menu and
 * row context menus, then checks the state of AudioService and AudioCacheService, the toasts, and
 * the intents the screen sent. Setup registers both services for binding before the screen is
 * built, so the screen's binds reach the same instances that audio() and service() later inspect.
 * After each user action, settle() runs every looper and delivers each recorded service start to a
 * lazily created ServiceController per class name, and repeats until a pass starts nothing. Tests
 * of remote entries first start a local HttpServer on port 8089. close() tears down every screen,
 * service and server so that no state carries into the next test.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playlist screen Audio502791 as a user runs it: the screen binds AudioService and
 * AudioCacheService, and every service it starts is run as the system runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio502791Test {
    /**
     * Shared by the app's action strings and extra keys, for example PREFIX + "audio.action.PLAY"
     * and PREFIX + "extra.TRACK_INDEX".
     */
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so binds and every later start of that class reach
     * one instance; close() destroys each of them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every start settle() has delivered, in delivery order, for lastStarted to search.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every screen launched in this test, including relaunches, so close() can end each one and
     * not just the current one.
     */
    private final List<ActivityController<Audio502791>> screens = new ArrayList<>();
    /**
     * Increases by one for each delivered start, so the start ids run 1, 2, 3 across the test.
     */
    private int startId;
    /**
     * Stays null until serve() runs; serve() keeps trying to bind while it is null.
     */
    private HttpServer server;
    private Audio502791 screen;

    @Before
    public void open() throws Exception {
        // Robolectric's player decodes nothing: every source plays as a two-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Background work runs at once, so that its result waits on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registration must come before launch(), because the screen binds while it is being set
        // up.
        bindable(AudioService.class, PREFIX + "audio.action.START");
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
        launch();
    }

    private void launch() throws Exception {
        // The new controller is appended, not swapped in, so any earlier screen stays open until
        // close().
        screens.add(Robolectric.buildActivity(Audio502791.class).setup());
        screen = screens.get(screens.size() - 1).get();
        // Delivers the service starts the screen made while it was created, started and resumed.
        settle();
    }

    /**
     * The screens and services end, so that nothing of this test hears the next one's broadcasts, and
     * their cache maps go with them, as with the process.
     */
    @After
    public void close() {
        // Screens are ended in launch order; a recreated screen keeps its controller, so it is
        // still in the list.
        for (ActivityController<Audio502791> controller : screens) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Passing null for each cache file name resets both registrations, not just the one the
        // screen itself uses.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio502791_cache.dat", null);
        // Only tests that called serve() have a server; stop(0) frees port 8089 at once so a later
        // serve() can bind.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The app's service of that class, created on its first bind or start. */
    private Service service(String className) throws Exception {
        return controller(className).get();
    }

    /**
     * Class.forName takes the component class name from a started intent; create() runs onCreate
     * once, on first use, and later calls return the same controller.
     */
    private ServiceController<? extends Service> controller(String className) throws Exception {
        if (!services.containsKey(className)) {
            services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
        }
        return services.get(className);
    }

    private void bindable(Class<? extends Service> type, String action) throws Exception {
        Intent intent = new Intent(action, null, app, type);
        // Calling service() here creates the service before the screen exists. The binder its
        // onBind returns is then handed back for any bind with a matching intent, together with
        // this component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type.getName()).onBind(intent));
    }

    /**
     * Runs what the app started as the system does: each start reaches its service on the main
     * thread, then the services' workers and the main thread run, until no start is left.
     */
    private void settle() throws Exception {
        // Each pass idles the worker loopers, then the main looper, then delivers pending starts.
        // A start may post work or start another service, so any pass that delivered something
        // forces one more pass. The loop ends after the first pass that delivers nothing.
        for (boolean more = true; more; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // The main looper runs after the workers, so results the workers posted to it are
            // handled in the same pass.
            shadowMainLooper().idle();
            more = false;
            // The update clause runs only after the body has delivered an intent, so more becomes
            // true only when something was started.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                started.add(intent);
                // startCommand gets flags 0 and the next start id; withIntent makes the service
                // see the app's own intent.
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private AudioService audio() throws Exception {
        return (AudioService) service(AudioService.class.getName());
    }

    /** The last service start of that action or that service. */
    private Intent lastStarted(String action) {
        // Searching backwards returns the newest match. An intent matches by action or by
        // component class, so an explicit start such as SetRingtoneService can be found by class
        // name; returns null when nothing matches.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (action.equals(started.get(i).getAction()) || action.equals(started.get(i).getComponent().getClassName())) {
                return started.get(i);
            }
        }
        return null;
    }

    private View row(int position) {
        // A frame passes, in which the list lays out its rows.
        shadowMainLooper().idleFor(Duration.ofMillis(20));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The position must already be laid out on screen. For a row that is not,
        // findViewHolderForAdapterPosition gives null, as goesToTheCurrentTrack relies on.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of that group from its context menu. */
    private boolean pick(int position, int group) {
        // A bare menu builder stands in for the one a long press would open; createContextMenu
        // fills it with the row's entries.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The first entry of the group wins. The result is false both when no entry has that group
        // and when the screen's handler returns false.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    @Test
    public void listsTheTracksWithThePlaylistExpanded() throws Exception {
        // The five rows are checked in adapter order, and the title count must equal the adapter's
        // count.
        assertEquals("Playlist 3", screen.getTitle().toString());
        String[] titles = {"One", "Two", "Live radio", "two.wav", "three.wav"};
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.title_text));
        }
        // Only the first row's description is checked.
        assertEquals("A short tone in the app", text(row(0), R.id.description_text));
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A local server on the port of the screen's remote entries: the file, and the stream's status
     * page. Another test run may hold the port for a while: it is tried for 30 s.
     */
    private void serve() throws Exception {
        // The deadline is 30 s from the first attempt. Each BindException waits 200 ms and tries
        // again; after the deadline the last one is thrown. Other IO errors end serve() at once.
        for (long end = System.currentTimeMillis() + 30000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            // Only /7.html gets the one-line status page; every other path gets 20000 zero bytes.
            // In that line, 12 and 9 are the listener counts that
            // showsTrackInfoOfAnAssetARemoteFileAndALiveStream expects as total and unique.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("ISO-8859-1") : new byte[20000];
            // The content type is chosen by body length: 20000 bytes is the file, anything else is
            // the status page.
            exchange.getResponseHeaders().set("Content-Type", body.length == 20000 ? "audio/wav" : "text/html");
            // The length is known before sending, so the response carries a fixed Content-Length
            // instead of chunked encoding.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() throws Exception {
        // Row 1 is "Two"; the tap must start the PLAY action with TRACK_INDEX 1, which settle()
        // then delivers.
        row(1).performClick();
        settle();
        assertEquals(1, lastStarted(PREFIX + "audio.action.PLAY").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Two", text(screen.getWindow().getDecorView(), R.id.track_title));
        // "0:02" comes from the 2000 ms length that open() gives every source.
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void theControlsPlayPauseSkipSeekAndStop() throws Exception {
        // Each click settles, so every state read below is the service's state after it has
        // handled that command.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        // Next from "One" gives "Two", and prev goes back.
        click(R.id.next);
        assertEquals("Two", audio().getNowPlayingText());
        click(R.id.prev);
        assertEquals("One", audio().getNowPlayingText());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. 1500 ms shows as
        // "0:01", so the time is shown in whole seconds rounded down.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        settle();
        assertEquals(1500, audio().getCurrentPosition());
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuStayAfterARestart() throws Exception {
        // The bar's indicators and the menu both change the one mode held by the service; the
        // toast confirms each change.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // The second screen binds the same service instances, so its menu checks must come from
        // the modes the service kept.
        launch();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void sharesFromTheToolbarAndFromATrack() throws Exception {
        // The toolbar share uses the title now playing; the row share below adds that entry's
        // remote address.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to One", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 1 is the share entry, judged by the text it sends.
        assertTrue(pick(1, 4));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Two http://localhost:8089/audio/two.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsUntilThePlaylistIsExpandedAgain() throws Exception {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner is expanded before settle(); it must collapse only after the EXPAND start
        // has been delivered and handled.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertNotNull(lastStarted(PREFIX + "Audio502791.PlaylistManager.action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void goesToTheCurrentTrack() throws Exception {
        // Four skips from "One" reach index 4, "three.wav". With the shorter h400dp screen, that
        // row stays out of view until the menu entry scrolls to it.
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
        }
        assertEquals("three.wav", audio().getNowPlayingText());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertNull("the last row is off the screen", list.findViewHolderForAdapterPosition(4));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("three.wav", text(row(4), R.id.title_text));
    }

    /** Picks Track info from the row's context menu; the text of that view of the dialog that opens. */
    private String info(int position, int id) throws Exception {
        // Group 6 is the entry that opens the Track info dialog.
        assertTrue(pick(position, 6));
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = text(dialog.getWindow().getDecorView(), id);
        dialog.dismiss();
        // Robolectric runs onPrepareDialog only when it creates a managed dialog (Android runs it at
        // every showDialog), so the info dialog is dropped to be prepared afresh the next time.
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        assertEquals("One", info(0, R.id.title_text));
        // Empty headers make the data source match the plain URL the screen reads, so the shadow
        // retriever reports "Band" as the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8089/audio/two.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertEquals("Band", info(1, R.id.artist_text));
        // The live entry's info reads the server's status page, so the server must be up before
        // row 2 is asked.
        serve();
        assertEquals("Live radio\n\nBand - Song", info(2, R.id.title_text));
        assertTrue(info(2, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)"));
    }

    @Test
    public void trackInfoOfAnAssetShowsAfterARotationWhileTheListLoads() throws Exception {
        // The request is made before recreation, so the rotation happens while the info is still
        // being loaded.
        assertTrue(pick(0, 6));
        screen = screens.get(0).recreate().get();
        // The system shows the progress dialog again after recreation; Robolectric saves no managed dialog.
        screen.showDialog(3);
        settle();
        assertEquals("One", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainAfterARotation() throws Exception {
        click(R.id.stop);
        // This screen asks for track 1 at launch. After it is stopped and recreated, the state
        // must stay Stopped, so the extra is acted on only once.
        screens.add(Robolectric.buildActivity(Audio502791.class, new Intent(app, Audio502791.class).putExtra("AutoPlayTrack", 1)).setup());
        screen = screens.get(1).get();
        settle();
        assertEquals("Two", audio().getNowPlayingText());
        click(R.id.stop);
        screen = screens.get(1).recreate().get();
        settle();
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
    }

    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        // Mounted storage and the write permission are both set before the pick, since setting the
        // sound runs after them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(pick(0, 2));
        settle();
        // A missing extra reads as 0, so the assertion also proves the extra was sent.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, lastStarted(SetRingtoneService.class.getName()).getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Notification sound set", ShadowToast.getTextOfLatestToast());
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // Group 3 on the live row must be refused, with a toast naming the alarm type.
        assertTrue(pick(2, 3));
        assertEquals("A live stream cannot be set as Alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsThenPlaysDeletesDownloadsAndCancels() throws Exception {
        serve();
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class.getName());
        String uri = "http://localhost:8089/audio/two.wav";
        // Row 2 is the live stream, where group 12 yields false. Group 11 on row 1 downloads the
        // file to the cache path and then plays it.
        assertFalse("a live stream is not downloaded", pick(2, 12));
        assertTrue(pick(1, 11));
        settle();
        File file = new File(cache.getCachePath(uri));
        assertTrue(file.exists());
        assertEquals("Two", audio().getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());

        // Group 19 removes the downloaded file. Group 12 then only queues a download, which group
        // 13 cancels with the same URI.
        assertTrue(pick(1, 19));
        settle();
        assertFalse(file.exists());

        assertTrue(pick(1, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        assertTrue(pick(1, 13));
        settle();
        assertEquals(uri, lastStarted(PREFIX + "FileDownloader.action.CANCEL").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void playsPausesStopsAndRewindsATrackFromItsMenu() throws Exception {
        // Playback runs for 1000 ms before the rewind entry, group 18, so a position under 100 ms
        // shows the rewind took effect. Groups 16 and 17 then pause and stop.
        assertTrue(pick(1, 14));
        settle();
        assertEquals("Two", audio().getNowPlayingText());
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertTrue(pick(1, 18));
        settle();
        assertTrue(audio().getCurrentPosition() < 100);
        assertTrue(pick(1, 16));
        settle();
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(pick(1, 17));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
    }

    @Test
    public void opensTheSettingsFromTheMenu() {
        // Only the launch intent is checked; the settings screen itself is not built.
        shadowOf(screen).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
