/*
 * Runs the same tests against each of four playlist manager IntentServices, one for each screen
 * suffix, loading each class by reflection from its suffix. Each run builds the action, file and
 * preference names from the suffix, records the manager's local broadcasts, and reaches the
 * manager's current playlist through the reflected static methods setCurrentPlaylist and
 * getCurrentPlaylist. start() delivers an intent and then idles every background looper before the
 * main one, so the worker's handling and the broadcasts it posts are done before a test asserts.
 * only() then requires exactly one broadcast and removes it. The tests cover a save and load round
 * trip, the NOT_FOUND, STALE and ERROR_LOADING statuses that are also kept in shared preferences,
 * cancelling, and expanding the resource arrays.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each of the four playlist managers, driven with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    /**
     * Extra keys carry no screen suffix, unlike the actions and broadcasts built on managerPrefix.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    /**
     * The name pattern labels each run with its screen, for example Audio482539.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"482539"}, {"502712"}, {"502791"}, {"517807"}});
    }

    private final String screen;
    /**
     * Per-screen namespace for actions and broadcasts, for example PREFIX +
     * "Audio482539.PlaylistManager.".
     */
    private final String managerPrefix;
    /**
     * Per-screen file name sent with every request, for example Audio482539_playlist.json.
     */
    private final String file;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private Class<? extends IntentService> managerClass;
    private ServiceController<? extends IntentService> controller;
    /**
     * Pre-incremented on each start, so the first command gets id 1 and every later one a new id.
     */
    private int startId;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        managerPrefix = PREFIX + "Audio" + screen + ".PlaylistManager.";
        file = "Audio" + screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The class name comes from the suffix; if no such class exists, setup fails with
        // ClassNotFoundException.
        managerClass = (Class<? extends IntentService>) Class.forName(PREFIX + "Audio" + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(managerPrefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs here; nothing is handled until start() sends an intent.
        controller = Robolectric.buildService(managerClass).create();
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // The method is static, so it is invoked with a null receiver.
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private String persistedStatus() {
        // The STATUS string the manager keeps in its per-screen private preferences, or null if it
        // has never been written.
        return app.getSharedPreferences(PREFIX + "Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Starts the manager as a screen does and waits for its worker and its broadcasts. */
    private void start(Intent intent) {
        // An IntentService does its work on its own looper thread. Idling each non-main looper
        // runs that work, and idling the main looper afterwards delivers the broadcasts it posted.
        controller.withIntent(intent).startCommand(0, ++startId);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowMainLooper().idle();
    }

    private Intent request(String action) {
        Intent intent = new Intent(managerPrefix + "action." + action, null, app, managerClass);
        // Every request names the per-screen file through FILENAME.
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    /**
     * LOAD with a maximum file age in milliseconds; aMissingOrOldFileIsNotLoaded shows that 0
     * accepts a file of any age.
     */
    private Intent load(long maxAge) {
        Intent intent = request("LOAD");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent only(String name) {
        // Fails unless exactly one broadcast is pending with the given action; removing it leaves
        // the list empty for the next step.
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.remove(0);
        assertEquals(managerPrefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    @Test
    public void aSavedListLoadsBackAsItWasSaved() throws Exception {
        Playlist saved = PlaybackTest.playlist("Audio" + screen + "/playlist_1", 3);
        saved.title = "Title";
        saved.author = "Author";
        saved.folder = "audio";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle and index 2 are saved so that the load can be checked for the same order and
        // position.
        saved.shuffle();
        saved.setCurrentIndex(2);
        setCurrentPlaylist(saved);
        start(request("SAVE"));
        assertEquals(file, only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", persistedStatus());

        // Clearing the current list makes the loaded values come from the file rather than from
        // memory.
        setCurrentPlaylist(null);
        // A day's max age accepts the file just saved, and the status becomes FRESH.
        start(load(DateUtils.DAY_IN_MILLIS));
        assertEquals(saved.id, only("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", persistedStatus());
        Playlist loaded = getCurrentPlaylist();
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
        }
        // Category is never set on the saved list, so it loads back as null.
        assertEquals(Arrays.asList(saved.id, "Title", "Author", "audio", saved.ownerClassName, null),
                Arrays.asList(loaded.id, loaded.title, loaded.author, loaded.folder, loaded.ownerClassName, loaded.category));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertTrue(loaded.sharesOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void aMissingOrOldFileIsNotLoaded() throws Exception {
        // No file has been written yet, so the first load reports NOT_FOUND.
        start(load(DateUtils.DAY_IN_MILLIS));
        assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", persistedStatus());

        setCurrentPlaylist(PlaybackTest.playlist("Audio" + screen + "/playlist_1", 1));
        start(request("SAVE"));
        broadcasts.clear();
        // Sleeping 5 ms makes the saved file older than the 1 ms max age of the next load.
        Thread.sleep(5);
        start(load(1L));
        assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", persistedStatus());
        start(load(0L));
        assertNotNull("max age 0 takes any age", only("PLAYLIST_LOADED"));

        // A file that can't be read ends the load as ERROR_LOADING, not LOADING.
        try (java.io.OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // A truncated JSON object, so parsing the file fails.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        start(load(0L));
        assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", persistedStatus());
    }

    /** The track-less list and the EXPAND request of the screen's expandPlaylist. */
    private Intent expand() throws Exception {
        // A builder without fromResources gives a list with no tracks; EXPAND fills it from the
        // arrays named by the resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio" + screen + "/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.ownerClassName = PREFIX + "Audio" + screen;
        setCurrentPlaylist(builder.build());
        Intent intent = request("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        // Asks the manager to save once it has expanded, which produces the PLAYLIST_SAVED
        // broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The screen's R.array.Audio<n>_track_<name>. */
    private int array(String name) {
        // Looked up by name because each screen has its own R.array entries; gives 0 when the name
        // is absent.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
    }

    @Test
    public void aCancelEndsTheExpansionWithOneError() throws Exception {
        // A CANCEL sent before the EXPAND is still expected to stop it.
        start(new Intent(managerPrefix + "action.CANCEL", null, app, managerClass));
        start(expand());
        // Exactly one ERROR, carrying CANCELLED_EXPANDING and the list id, with no EXPANDED or
        // SAVED broadcast.
        Intent error = only("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio" + screen + "/playlist_1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_EXPANDING", persistedStatus());
    }

    private List<String> uris(Playlist playlist) {
        // Collects the item URIs in list order, so that whole lists can be compared in one
        // assertion.
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void anExpansionBroadcastsTheArraysTracksAndSavesThem() throws Exception {
        // A PLAY for this list waits in AudioService, which gets the expanded list.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio" + screen + "/playlist_1");
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        // onStartCommand is called directly, without a controller, leaving the PLAY for an id the
        // service does not hold waiting.
        audio.onStartCommand(play, 0, 1);

        start(expand());
        // Order matters here: EXPANDED first, then SAVED, and nothing else.
        assertEquals(managerPrefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Audio" + screen + "/playlist_1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(managerPrefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(2, broadcasts.size());
        assertEquals("SAVED", persistedStatus());

        // Each entry stays, but the .m3u, which gives way to its two tracks beside it.
        String[] files = app.getResources().getStringArray(array("files"));
        String[] types = app.getResources().getStringArray(array("types"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equalsIgnoreCase("playlist")) {
                // Keeps everything up to and including the last slash; with no slash, lastIndexOf
                // gives -1 and the folder is empty.
                String folder = files[i].substring(0, files[i].lastIndexOf('/') + 1);
                expected.addAll(Arrays.asList(folder + "two.wav", folder + "three.wav"));
            } else {
                expected.add(files[i]);
            }
        }
        Playlist expanded = getCurrentPlaylist();
        assertEquals(expected, uris(expanded));
        // The last expected entry must come out as an asset item.
        assertTrue(expanded.getItem(expected.size() - 1).isAsset());
        // The waiting AudioService adopts the same object and plays index 1, the index its PLAY
        // named.
        assertSame(expanded, audio.getPlaylist());
        assertSame(expanded.getItem(1), audio.getCurrentItem());
        // The playback notification still opens the screen that owns the list.
        assertEquals(PREFIX + "Audio" + screen, expanded.ownerClassName);

        broadcasts.clear();
        // Loading the saved file back gives the same URIs and owner.
        start(load(0L));
        only("PLAYLIST_LOADED");
        assertEquals(expected, uris(getCurrentPlaylist()));
        assertEquals(PREFIX + "Audio" + screen, getCurrentPlaylist().ownerClassName);
    }
}
