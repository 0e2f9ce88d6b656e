package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Audio482539 as a user runs it, one test a feature: the screen is launched, its services answer binds
 * and starts as on a device (StartApp.ServiceHost), and the test taps its views, menus and rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = StartApp.ServiceHost.class)
public class Audio482539Test {
    /**
     * Package prefix of the cache broadcast actions and their extras.
     */
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    /**
     * The remote track in row 1. It is also the key by which the cache and the metadata shadow
     * know the track.
     */
    private static final String TWO = "http://localhost:8089/audio/two.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by cacheReceiver on the main thread while run idles the looper, and emptied by
     * cacheSaid when it finds a match.
     */
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    private ActivityController<Audio482539> controller;
    private Audio482539 screen;
    /**
     * Set by the bind in start. Tests read play state and modes from it directly instead of from
     * the views.
     */
    private AudioService player;
    private HttpServer server;
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheBroadcasts.add(intent);
        }
    };

    @Before
    public void launch() {
        // Drops any service left over from an earlier test, so this launch's binds create fresh
        // ones.
        StartApp.ServiceHost.forgetServices();
        // Robolectric's player decodes nothing: every source plays as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // A filter must list every category an intent carries, or the intent does not match.
        // Adding the default category lets broadcasts that carry it get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(cacheReceiver, filter);
        start();
    }

    /** The app ends here, receivers and services too, since LocalBroadcastManager outlives the test. */
    @After
    public void tearDown() {
        // The screen is stopped before its receiver and services go, so none of them sees a half
        // torn-down app.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(cacheReceiver);
        StartApp.ServiceHost.forgetServices();
        if (server != null) {
            server.stop(0);
        }
        // Passes null to registerCache for both cache file names, so the cache objects used by
        // this test are not found by the next one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio482539_cache.dat", null);
    }

    /** Opens the screen and binds the player as a screen does; on a fresh start the screen plays its first track. */
    private void start() {
        controller = Robolectric.buildActivity(Audio482539.class).setup();
        screen = controller.get();
        // A separate bind from the screen's own, made only to reach the service object for
        // assertions. BIND_AUTO_CREATE means the service is created if the screen has not yet
        // bound it.
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                player = (AudioService) ((AudioBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The launch counts as finished when the adapter has five entries, at least one row is
        // laid out, the bind has connected, and the first track is playing.
        run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5 && list().getChildCount() > 0 && player != null && player.isPlaying());
    }

    /** Lets the services, their workers and the main thread's clock run until done holds (20 s at most). */
    private void run(BooleanSupplier done) {
        // Measured in real time, not in Robolectric's clock, because downloads and the HTTP server
        // run on real threads.
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Delivers the service starts queued since the last pass, so their work can start.
            StartApp.ServiceHost.runStarts();
            // Advances the main looper's clock by 10 ms each pass, so timers and delayed posts
            // from the screen and services fire. The 5 ms sleep that follows gives worker threads
            // real time to run.
            shadowMainLooper().idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean());
    }

    /** The http://localhost:8089 entries of the arrays: a tone sent slowly, and a SHOUTcast status page. */
    private void serve() throws Exception {
        // Retries every 200 ms while another process holds port 8089, for up to 20 s. The loop
        // ends once create succeeds and server is no longer null.
        for (long end = System.currentTimeMillis() + 20000; server == null; Thread.sleep(200)) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8089), 0);
            } catch (BindException busy) {
                assertTrue("port 8089 stays busy", System.currentTimeMillis() < end);
            }
        }
        server.createContext("/audio/two.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 16 * 2048 = 32,768 bytes and sends them as 16 zero-filled chunks 30 ms
            // apart. The download therefore takes about 480 ms, which is long enough to be
            // cancelled in the middle.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 16 * 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 16; i++) {
                    out.write(new byte[2048]);
                    out.flush();
                    Thread.sleep(30);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/7.html", exchange -> {
            // A status line of comma-separated fields that ends in the song title; the stream info
            // test only checks that title and the Online status.
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A thread per request, so the slow tone does not hold up the status page.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Returns null for a row that is not laid out, so callers only use rows currently on
        // screen.
        return list().getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row as the framework does and picks the entry of the given group. */
    private void contextItem(int position, int group) {
        // The menu is filled by the row's own context-menu creation, which is also the path a long
        // press takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Picks the first entry in the group. The tests tell entries apart by what happens
            // next: group 4 shares, group 6 opens track info, group 12 downloads.
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("row " + position + " offers no group " + group);
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each sharedText call reads the share
        // started since the previous call.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean cacheSaid(String name, String extra, String value) {
        for (Intent intent : cacheBroadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name) && value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
                // Clears every collected broadcast on a match, so a later wait for the same event
                // (such as the second DOWNLOADED) needs a new broadcast.
                cacheBroadcasts.clear();
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsThePlaylistWithTheM3uExpanded() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            titles.add(text(row(i), R.id.title_text));
        }
        // The third and later entries show that the playlist file was expanded into two.wav and
        // three.wav, giving five rows.
        assertEquals(Arrays.asList("One", "Two", "Live radio", "two.wav", "three.wav"), titles);
        assertEquals("A tone on the local server", text(row(1), R.id.description_text));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() {
        row(1).performClick();
        run(() -> "Two".equals(text(R.id.track_title)) && player.isPlaying());
        // The 60000 ms duration from the media info provider shows as 1:00 and becomes the seek
        // bar's maximum.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the playing row shows its state marker. Row 0 becomes INVISIBLE rather than GONE,
        // so the row layout does not shift.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        // Three seconds of looper time move the elapsed time off 0:00.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertNotEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        run(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks.
        Set<Integer> shown = new HashSet<>();
        // Four samples 500 ms apart span two seconds, so a blinking label must show up both
        // visible and invisible.
        for (int i = 0; i < 4; i++) {
            shadowMainLooper().idleFor(Duration.ofMillis(500));
            shown.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), shown);
    }

    @Test
    public void playPausePreviousNextSeekAndStop() {
        click(R.id.next);
        run(() -> player.isPlaying() && "Two".equals(player.getCurrentItem().title));
        click(R.id.prev);
        run(() -> player.isPlaying() && "One".equals(player.getCurrentItem().title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag does. The label shows 0:30 at once, and
        // the service then seeks to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        run(() -> player.getCurrentPosition() >= 30000);
        click(R.id.pause);
        run(player::isPaused);
        click(R.id.play);
        run(player::isPlaying);
        click(R.id.stop);
        run(player::isStopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop the elapsed time goes back to 0:00 and the play button is offered again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuLastAcrossRestarts() {
        // The bar indicators change the service's modes directly and announce each change in a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The menu entries set the same modes, and they override what the indicators set above.
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // A full restart shows that the modes are stored, since the new screen checks the menu
        // items that match them.
        controller.pause().stop().destroy();
        start();
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        assertTrue(option(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheToolbarAndFromATrack() {
        // The toolbar shares only the current title; a row's share adds the track's URL after its
        // title.
        screen.onOptionsItemSelected(option(R.id.share));
        assertEquals("Listening to One", sharedText());
        contextItem(1, 4);
        assertEquals("Listening to Two " + TWO, sharedText());
    }

    @Test
    public void refreshSpinsWhileTheManagerExpandsTheListAgain() {
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the list is being expanded again, refresh shows its action view. It collapses when
        // the work is done, and the five entries are still there.
        assertTrue(refresh.isActionViewExpanded());
        run(() -> !refresh.isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void goesToTheCurrentTrack() {
        list().scrollToPosition(4);
        run(() -> ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition() > 0);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // A single pass of run, so the scroll that was asked for can be applied before the
        // position is read.
        run(() -> true);
        assertEquals(0, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // The remote file and the live stream both need the local server: the file for its
        // metadata, the stream for its status page.
        serve();
        // The metadata shadow gives the remote file an artist. The asset has none, so its artist
        // line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TWO, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        View asset = trackInfo(0);
        assertEquals("One", text(asset, R.id.title_text));
        assertEquals("A tone shipped with the app", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Band", text(trackInfo(1), R.id.artist_text));
        View stream = trackInfo(2);
        assertTrue(text(stream, R.id.title_text).endsWith("Band - Song"));
        assertTrue(text(stream, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void trackInfoOfAnAssetShowsAfterARotationWhileTheListLoads() {
        // Track info is requested, and the screen is recreated before the dialog appears.
        contextItem(0, 6);
        controller.recreate();
        screen = controller.get();
        // The system shows the progress dialog again after recreation; Robolectric saves no managed dialog.
        screen.showDialog(3);
        run(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("One", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainAfterARotation() {
        click(R.id.stop);
        run(player::isStopped);
        controller.pause().stop().destroy();
        // Relaunches with AutoPlayTrack 1 after a stop. The screen plays Two only because the
        // extra asked for it.
        controller = Robolectric.buildActivity(Audio482539.class, new Intent(app, Audio482539.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        run(() -> player.isPlaying() && "Two".equals(player.getCurrentItem().title));
        click(R.id.stop);
        run(player::isStopped);
        // After the stop and a recreation with the same intent, a full second of real time passes.
        // The player must stay stopped, so the extra is acted on only once.
        controller.recreate();
        screen = controller.get();
        long end = System.currentTimeMillis() + 1000;
        run(() -> System.currentTimeMillis() > end);
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(player.isStopped());
    }

    /** Picks Track info on a row, waits for the info dialog, closes it and returns its view. */
    private View trackInfo(int position) {
        contextItem(position, 6);
        run(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(R.id.scrollview);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        // Robolectric prepares a managed dialog only when it creates it; a device does on every show.
        screen.removeDialog(2);
        return view;
    }

    /** What the system's write-settings screen grants or denies. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this uid and package, which is the state the screen
        // checks before changing system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughThePermissionDialogsThenAnAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app-op errored, the first ringtone request must explain itself in a dialog
        // instead of acting.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        // The dialog's positive button opens the system write-settings screen for a result. The
        // grant is set before that result comes back.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // With settings allowed, the screen next asks only for external storage; granting it
        // completes the ringtone.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run(() -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
        // The alarm sound entry then succeeds without any new dialog check.
        contextItem(0, 3);
        run(() -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlaysFromTheContextMenu() throws Exception {
        serve();
        // Downloads, deletes, and downloads again. The second download is cancelled by group 13
        // while the slow tone is still arriving.
        contextItem(1, 12);
        run(() -> cacheSaid("DOWNLOADED", "FROM_URI", TWO));
        contextItem(1, 19);
        run(() -> cacheSaid("DELETED", "FROM_URI", TWO));
        contextItem(1, 12);
        contextItem(1, 13);
        run(() -> cacheSaid("STATUS_CHANGE", "STATUS", "CANCELLED"));
        // Group 11 downloads and then plays, so the test waits first for the stored file and then
        // for playback of Two.
        contextItem(1, 11);
        run(() -> cacheSaid("DOWNLOADED", "FROM_URI", TWO));
        run(() -> player.isPlaying() && "Two".equals(player.getCurrentItem().title));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsStoredFile() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player opens, so the test can tell streaming from local
        // playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        row(1).performClick();
        run(() -> player.isPlaying() && "Two".equals(player.getCurrentItem().title));
        assertTrue(player.isStreaming());
        // Before any download, the player opens the URL itself.
        assertEquals(DataSource.toDataSource(TWO), sources.get(sources.size() - 1));
        click(R.id.stop);
        run(player::isStopped);

        serve();
        contextItem(1, 12);
        run(() -> cacheSaid("DOWNLOADED", "FROM_URI", TWO));
        // The path under which the default cache stored the downloaded track.
        String stored = AudioCacheService.getCache("audio_cache.dat").getPath(TWO);
        assertTrue(new File(stored).exists());
        row(1).performClick();
        run(() -> player.isPlaying() && "Two".equals(player.getCurrentItem().title));
        // Once downloaded, the same row plays from the stored file and not from the URL.
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(stored), sources.get(sources.size() - 1));
    }

    @Test
    public void playsPausesRewindsAndStopsARowFromTheContextMenu() {
        // The row's entries play (14), pause (16), rewind to 0:00 (18) and stop (17) the track.
        contextItem(1, 14);
        run(() -> player.isPlaying() && "Two".equals(player.getCurrentItem().title));
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        contextItem(1, 16);
        run(player::isPaused);
        assertNotEquals("0:00", text(R.id.time_current));
        contextItem(1, 18);
        run(() -> "0:00".equals(text(R.id.time_current)));
        contextItem(1, 17);
        run(player::isStopped);
    }

    @Test
    public void settingsFromTheMenu() {
        // performIdentifierAction goes through the menu's own callback, unlike the direct
        // onOptionsItemSelected calls in the other tests.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
