package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the Playlist a screen hands over with setPlaylist, one track at a time with the platform
 * MediaPlayer, prepared asynchronously. Screens bind (START) and send PLAY, PAUSE, STOP, NEXT and PREVIOUS;
 * the service answers with local broadcasts and keeps a playback notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in the STATE extra, which the screens read with valueOf. */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.garmezo.BTS.TopSongmp3.FakeLove.";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in ms, when autoResume is set; both are cleared once a track is
     * prepared. Screens clear them before they act on the current track.
     */
    int resumePosition;
    private boolean autoResume;

    /** Read by the screens' CacheSyncTask on a worker thread. */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The loaded remote track plays from its stored copy in the download cache. */
    private boolean fromCache;
    /** A PLAY for a list not held yet waits here for the playlist manager to load it. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;

    /** A playlist manager loaded a list, on its worker thread. */
    static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    /** A playlist manager expanded a list, on its worker thread. */
    static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingPlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            Playlist current = playlist;
            if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
                waitForPlaylist(playlistId, index, intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            Playlist current = playlist;
            if (current != null && current.advance(Playlist.AdvanceType.MANUAL)) {
                prepare(current.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            Playlist current = playlist;
            if (current != null && current.previous()) {
                prepare(current.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the caller's object; the track being played goes on playing. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded track's title, or its uri when it has none; "" without a track. */
    String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** In ms; -1 while no track is prepared. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is prepared. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded and its duration is known. */
    boolean isPrepared() {
        return prepared;
    }

    /** The loaded track comes over the network. */
    boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote() && !fromCache;
    }

    Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Fires the manager's LOAD and plays the track once onPlaylistLoaded brings that list. */
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    private void playPendingPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Plays that index of the list; -1 is the list's current track, or its first. The track already loaded
     * is resumed rather than started again.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        if (index < 0) {
            index = current.getCurrentIndex();
            if (index < 0 && current.advance(Playlist.AdvanceType.MANUAL)) {
                index = current.getCurrentIndex();
            }
        }
        AudioItem item = current.getItem(index);
        if (item == null) {
            return;
        }
        current.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /**
     * Loads the track: an asset through openFd of folder/uri, a remote track that the screens' download cache
     * holds from its stored file, anything else by its uri.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                Playlist current = playlist;
                String folder = current != null ? current.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap cache = item.isRemote() ? AudioCacheService.getCache("audio_cache.dat") : null;
                fromCache = cache != null && cache.contains(item.uri) && new File(cache.getPath(item.uri)).exists();
                player.setDataSource(fromCache ? cache.getPath(item.uri) : item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        autoResume = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current != null && current.advance(Playlist.AdvanceType.AUTOMATIC)) {
            prepare(current.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** The track cannot be played: say so and stop. */
    private void fail() {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
        send(intent);
        stop();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        fromCache = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            current.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Its content opens the list's owner screen (or the app) with fromNotification set. */
    private Notification buildNotification() {
        Playlist current = playlist;
        Intent open;
        if (current != null && current.ownerClassName != null) {
            open = new Intent().setClassName(this, current.ownerClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppServices.CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(current != null && current.title != null ? current.title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        if (open != null) {
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
