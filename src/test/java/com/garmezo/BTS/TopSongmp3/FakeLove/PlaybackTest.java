/*
 * Drives AudioService under Robolectric with the intents and calls a screen uses, and checks its
 * state broadcasts, its notification and how it handles playlists. It also tests Playlist
 * building, advancing and shuffling on their own. Setup makes every media source report a
 * one-second track, records each local broadcast the service sends into one shared list, and binds
 * to the created service to get the instance the tests call directly. Commands go through send,
 * which idles the main looper so that queued work and broadcasts land before any assertion.
 * states() then reads and clears the recorded STATE_CHANGED values, so each check sees only what
 * happened since the one before.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package-qualified prefix for every action, extra and class name used here; if it does not
     * match the service's strings, the filter catches nothing and extras read as defaults.
     */
    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    /**
     * Every broadcast received since the last states() call, in arrival order; last() reads it
     * without clearing it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    /**
     * Owns the service lifecycle, so commands reach onStartCommand through it as they would on a
     * device.
     */
    private ServiceController<AudioService> controller;
    /**
     * The service object the binder hands out, as a bound screen would get it; tests call its
     * methods directly.
     */
    private AudioService service;

    @Before
    public void bindAsAScreenDoes() {
        app = RuntimeEnvironment.getApplication();
        // Every data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // Registers all five actions, so every test can find any of them in the one shared list.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent category that the filter lacks makes the intent fail to match, so broadcasts
        // carrying the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The START intent with player type 0 serves both as the creation intent and as the bind
        // intent.
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // Only create() runs, with no onStartCommand, so the service stays idle until a test sends
        // a command.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binding returns an AudioBinder whose service field yields the instance that the tests
        // use.
        service = (AudioService) ((AudioBinder) controller.get().onBind(start)).service.get();
    }

    /**
     * Builds a list of the given number of FILE tracks titled "Track 0", "Track 1" and so on; a
     * count of 0 gives an empty list. The owner is the Audio482539 screen class, which the
     * notification's content intent is checked to open. PlaylistManagerTest uses this helper too.
     */
    static Playlist playlist(String id, int tracks) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            // Track i gets a URI ending in t<i>.mp3; the open-failure test registers its exception
            // on the URI of track 0.
            items.add(new AudioItem("http://localhost:8089/t" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.FILE));
        }
        Playlist playlist = new Playlist(id, items);
        playlist.ownerClassName = PREFIX + "Audio482539";
        return playlist;
    }

    /**
     * Sends one command with a track index (tests pass -1 for actions that don't pick a track),
     * then idles the main looper so preparation and broadcasts finish before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowMainLooper().idle();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order, then clears the whole
     * list, other actions included, so a later last() sees only newer broadcasts.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * Returns the latest broadcast with this action name, since later matches overwrite earlier
     * ones, or null if none arrived since the last clear.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        Playlist playlist = playlist("Audio482539/playlist_1", 3);
        service.setPlaylist(playlist);
        // Set before the first play so that it starts with no carried-over resume state.
        service.resumePosition = 0;
        service.setAutoResume(false);
        // Index 1 picks the second track; its title, the track change and the
        // Preparing-then-Playing states all arrive within the single looper idle in send.
        send(service.getPlayAction(), 1);
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        // 1000 ms comes from the media info provider installed in setup.
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // The foreground notification must open the playlist's owner class and flag that it came
        // from a notification.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audio482539", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        // Playing the already loaded index again only resumes it, so no new Preparing state
        // appears.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("the loaded track resumes", Arrays.asList("Playing"), states());

        // From index 1, next gives 2 and previous returns to 1; each change prepares a track
        // again, which gives the two Preparing/Playing pairs checked below.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        // seekTo is a direct call rather than a command, so the looper is idled by hand before the
        // POSITION_CHANGED broadcast is read.
        service.seekTo(500);
        shadowMainLooper().idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
        assertEquals(500, service.getCurrentPosition());

        // Stop gives a single Stopped state, a position of -1 and an end to foreground mode.
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aCompletedTrackMovesOnByTheRepeatMode() {
        Playlist playlist = playlist("list", 2);
        service.setPlaylist(playlist);
        // In the default repeat mode (OFF, per the messages) each 1000 ms idleFor lets the
        // one-second track reach its end and complete.
        send(service.getPlayAction(), 0);
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertEquals("OFF: the next track", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Completing index 1, the last of two tracks, stops playback instead of moving on.
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertTrue("OFF: the last track ends the list", service.isStopped());

        // Set on the playlist itself; the following play of track 1 runs under this mode.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        // Discards the states so far, so the next check sees only what the completion does.
        states();
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertEquals("ONE_TRACK: the same track again", 1, playlist.getCurrentIndex());
        // ONE_TRACK prepares the same index again, which gives one more Preparing/Playing pair.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // This time the mode is set through the service; when track 1 completes, playback wraps to
        // index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        assertEquals("ALL_TRACKS: back to the first", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAListNotHeldPlaysOnceTheManagerLoadsIt() {
        // The service already holds a different list, so a PLAY that names another id cannot start
        // at once.
        service.setPlaylist(playlist("other", 2));
        Intent load = new Intent(PREFIX + "Audio482539.PlaylistManager.action.LOAD").setClassName(app, PREFIX + "Audio482539_PlaylistManager");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio482539/playlist_1");
        // Wraps the manager's LOAD request; the service is expected to fire it and then wait.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowMainLooper().idle();
        // Robolectric records started services, and the next one must be the LOAD.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A loaded list with another id leaves the held list as it was.
        AudioService.onPlaylistLoaded(playlist("unrelated", 2));
        shadowMainLooper().idle();
        assertEquals("other", service.getPlaylist().id);

        Playlist loaded = playlist("Audio482539/playlist_1", 2);
        // With a matching id the service adopts that exact object and plays the index kept from
        // the PLAY, 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowMainLooper().idle();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedSendsErrorAndStops() {
        // The shadow player throws when track 0's URI is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/t0.mp3"), new IOException("gone"));
        service.setPlaylist(playlist("list", 1));
        send(service.getPlayAction(), 0);
        // The error text is the audio_error_playing string formatted with the track's title.
        assertEquals(app.getString(R.string.audio_error_playing, "Track 0"),
                last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // Only Stopped follows, with no Preparing or Playing state.
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.isPrepared());
    }

    @Test
    public void aPlaylistBuiltFromTheArraysHasTheirItemsTypesAndOrder() {
        // Builds the list the way a screen does, from its four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio482539/playlist_1";
        builder.fromResources(app, R.array.Audio482539_track_files,
                R.array.Audio482539_track_titles, R.array.Audio482539_track_descriptions, R.array.Audio482539_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.ownerClassName = PREFIX + "Audio482539";
        Playlist playlist = builder.build();

        String[] files = app.getResources().getStringArray(R.array.Audio482539_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio482539_track_titles);
        String[] types = app.getResources().getStringArray(R.array.Audio482539_track_types);
        assertEquals("Audio482539/playlist_1", playlist.id);
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            assertEquals(titles[i], playlist.getItem(i).title);
            // Array type strings match enum names regardless of case, so the test upper-cases them
            // before comparing.
            assertEquals(types[i].toUpperCase(), playlist.getItem(i).type.name());
        }
        // These arrays are expected to need expansion, which PlaylistManagerTest checks through
        // EXPAND.
        assertTrue(Playlist.isExpandable(app, R.array.Audio482539_track_types, R.array.Audio482539_track_files));
        // A fresh list starts before index 0, so the first MANUAL advance lands on 0 and each
        // later one on the next index.
        for (int i = 0; i < files.length; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
            assertEquals("the arrays' order", i, playlist.getCurrentIndex());
        }
        assertFalse("no track after the last while repeat is off", playlist.advance(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffleKeepsOneOrderOfEveryTrackThatAnotherCopyCanAdopt() {
        Playlist shuffled = playlist("list", 5);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() builds an order over all five indices, and advance then follows that order.
        shuffled.shuffle();
        List<Integer> played = new ArrayList<>();
        // Up to six advances are tried; only five succeed, because the order holds each track once
        // and repeat is off.
        for (int i = 0; i < 6 && shuffled.advance(Playlist.AdvanceType.MANUAL); i++) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(5, new HashSet<>(played).size());
        assertEquals(5, played.size());
        // previous steps back from the fifth played track to the fourth, which is played.get(3).
        assertTrue(shuffled.previous());
        assertEquals(played.get(3), Integer.valueOf(shuffled.getCurrentIndex()));

        Playlist copy = playlist("list", 5);
        // A copy with the same id and size takes the shuffled order; a list with a different id
        // and four tracks is refused.
        assertTrue(copy.adoptShuffleOrder(shuffled));
        assertTrue(copy.sharesOrder(shuffled));
        assertFalse(playlist("other", 4).adoptShuffleOrder(shuffled));
    }
}
