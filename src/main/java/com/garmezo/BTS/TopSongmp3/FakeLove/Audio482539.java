/*
 * Shows a list of audio tracks in a RecyclerView above a bar of playback controls, and drives a
 * bound AudioService for playback and a bound AudioCacheService for downloads. The list is built
 * directly from resource arrays, or, when expandable, by a playlist-manager service that loads,
 * expands and saves a JSON file and reports back through local broadcasts. onStart binds both
 * services and registers four local receivers, and onStop undoes each step, so state fed by
 * services or receivers is live only between the two. Row context menus lead to the track-info
 * dialogs, to setting a track as a ringtone, notification or alarm sound (with its permission
 * flow), and to download actions. A background task keeps row cache states in line with the files
 * on disk. Shuffle and repeat modes persist in shared preferences and are pushed to both the local
 * list and the service's list.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and row context menus come back through the TrackListAdapter callbacks, and bottom-bar
 * button taps come back through onClick. The screen keeps its own Playlist and compares it with
 * the one the bound AudioService holds. Most playback controls act on the service only when the
 * two count as the same list.
 */
public class Audio482539 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    /**
     * Static, so all instances of this screen share one checker. isParentReachable asks it whether
     * up navigation to a parent screen is possible.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private static boolean enabled = true;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset. It stays null until dialog 2 has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog, plus its scroll offset. showTrackInfo fills these
     * fields, onSaveInstanceState writes them and onCreate reads them back, so an open dialog
     * comes back with the same content and position after recreation. A null or empty field hides
     * its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is set from the track-info
     * context entry and cleared when a fetch ends, fails or is cancelled. It is saved as a
     * parcelable, so a recreated screen that restores dialog 3 starts the fetch again in
     * onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, or null. Cancelling dialog 3 and onDestroy both cancel it.
     * showTrackInfo and clearTrackInfoRequest only drop the reference.
     */
    PendingLoader trackInfoTask;
    /**
     * Uri that isNewTrackInfo rejects: a live stream with this uri skips the stream-info fetch. It
     * is kept across recreation with the other instance state.
     */
    volatile String lastBadHtml;
    int appNameResId = -1;
    /**
     * Background swatch from onToolbarSwatchReady. The same color is painted on the bottom
     * controls bar.
     */
    private int toolbarColor;
    /**
     * A set-as-sound request kept across the permission dialogs and the system write-settings
     * screen: the menu group (1 to 3) and the row index. A value of -1 in either means nothing is
     * pending. Every path that finishes or abandons a request puts both back to -1, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls and text, and tint for shuffle and repeat while they are off. The
     * initial literal is replaced by applyToolbarColors during onCreate, and again when a toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until the service disconnects or onStop
     * unbinds. bindRequested is set when bindService is called and is cleared only in onStop. This
     * stops onStart from binding twice while a connection is pending, and lets onStop unbind a
     * bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, set to true here and never changed in this class. The four menu flags
     * decide which context-menu entries are added and whether their handlers act. showShareAction
     * decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True when the list is built by the playlist manager rather than read straight from the
     * resource arrays. It is saved across recreation. It makes onStop save the list, makes
     * onRestart reload or re-expand it, and makes the refresh menu entry appear.
     */
    private boolean playlistExpandable;
    /**
     * Start track 0 once both the service and the list are ready. It is set only on a fresh launch
     * that did not come from the notification. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both ready clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Next visibility for the elapsed-time text. Each blink tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so anything posted to it runs there. The
     * track-info code uses it to touch dialogs and toasts from task callbacks.
     */
    private final Handler mainHandler = new Handler();
    private boolean retainingInstance;
    /**
     * Created in onCreate. The receivers, click handlers and autoplay code read the adapter
     * through recyclerView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be a different object from the service's list. isSameAs
     * decides whether the two count as the same list, and several handlers adopt one into the
     * other or push one into the other.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private int displayRotation = -1;
    /**
     * refreshItem is the toolbar refresh entry; it is null until the menu exists, or when refresh
     * is not offered. needRefreshAction says whether that entry is kept. progressWhenActionReady
     * records a request to show refresh progress that arrived before refreshItem existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressWhenActionReady;
    private AudioService audioService;
    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it. onPrepareDialog
     * fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Looked up again on every updateSeekBarState and cleared in onStop. While it is null, the
     * progress updater and the position broadcast skip the bar.
     */
    private SeekBar seekBar;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track placeholder to tell a real title from the empty state.
     * It survives recreation.
     */
    private String statusText;
    /**
     * Views looked up lazily by the set-text helpers. trackTitleView is also cleared in onStop and
     * in playTrackAt, which makes updateSeekBarState write the title again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launching intent, or -1 when there is none. It is consumed once, by
     * whichever of onServiceConnected and refreshPlaylistView first has both the service and the
     * list.
     */
    private int autoPlayTrack = -1;
    /**
     * The bound cache service and whether a bind is held. cacheBound takes bindService's result,
     * so a failed bind is tried again on the next onStart. Most cache actions fall back to
     * startService commands while cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Local-broadcast receivers. Each is non-null exactly while it is registered, between onStart
     * and onStop.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Binds this screen to the playback service. On connect it reconciles the local list with the
     * service's list and consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The service reference and flag are set first, because updateSeekBarState,
        // isPlayingThisPlaylist and playTrackAt all read them.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio482539.this.audioService = (AudioService) ((AudioBinder) service).service.get();
            Audio482539.this.serviceBound = true;
            Audio482539.this.updateSeekBarState();
            if (Audio482539.this.audioService != null && Audio482539.this.isPlayingThisPlaylist() && Audio482539.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio482539.this.startNowPlayingBlink();
            }
            // Only a list that has already loaded is reconciled here. A list still loading is
            // reconciled later by PlaylistManagerReceiver through syncPlayerPlaylist and
            // refreshPlaylistView.
            if (Audio482539.this.playlist != null && Audio482539.this.audioService != null) {
                Playlist p = Audio482539.this.audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // The service already holds a non-empty list. If it is the same list, the
                    // service's instance is adopted, so the screen, the adapter and the service
                    // share one current index and state. A different list is left playing
                    // untouched.
                    if (Audio482539.this.playlist.isSameAs(p)) {
                        Audio482539.this.playlist = p;
                        Audio482539.this.audioService.resumePosition = 0;
                        Audio482539.this.audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio482539.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service holds no list or an empty one, so it is given this screen's
                    // list, starting at position 0 with no auto-resume.
                    Audio482539.this.audioService.setPlaylist(Audio482539.this.playlist);
                    Audio482539.this.audioService.resumePosition = 0;
                    Audio482539.this.audioService.setAutoResume(false);
                }
                // autoPlayTrack takes precedence over autoPlayOnStart. Both are consumed here, so
                // a later refreshPlaylistView cannot start playback a second time. As there, either
                // plays only if the service is stopped, or paused on another list.
                boolean idle = Audio482539.this.audioService.isStopped() || (Audio482539.this.audioService.isPaused() && !Audio482539.this.playlist.isSameAs(Audio482539.this.audioService.getPlaylist()));
                if (Audio482539.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Audio482539.this.playTrackAt(Audio482539.this.autoPlayTrack);
                    }
                    Audio482539.this.autoPlayTrack = -1;
                    Audio482539.this.autoPlayOnStart = false;
                } else if (Audio482539.this.autoPlayOnStart) {
                    if (idle) {
                        Audio482539.this.playTrackAt(0);
                    }
                    Audio482539.this.autoPlayOnStart = false;
                }
            }
            // Runs on every connect, even without a list, so shuffle and repeat are tinted from
            // the stored modes.
            Audio482539.this.updateModeIndicators();
        }

        // Only the flag drops. audioService keeps its reference and bindRequested stays set, so
        // onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio482539.this.serviceBound = false;
        }
    };
    /**
     * Binds the download cache. On connect it selects the shared cache file, merges this screen's
     * own cache file into it, and then starts a sync so the row states match the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio482539.this.cacheService = (AudioCacheService) ((AudioBinder) service).service.get();
            Audio482539.this.cacheBound = true;
            Audio482539.this.cacheService.selectCache("audio_cache.dat");
            Audio482539.this.cacheService.mergeCacheFile("Audio482539_cache.dat");
            Audio482539.this.startCacheSync();
        }

        // Clearing cacheBound lets the next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio482539.this.cacheBound = false;
            Audio482539.this.trackInfoLoader = null;
        }
    };
    /**
     * At most one sync runs at a time. startCacheSync cancels the previous task, and onStop
     * cancels the current one before the cache is unbound.
     */
    private CacheSyncTask cacheTask;
    /**
     * While paused, the elapsed-time text alternates between VISIBLE and INVISIBLE.
     * INVISIBLE keeps the view's space, so the bar layout does not jump.
     */
    private BlinkTimer nowPlayingBlinker = new BlinkTimer(new Runnable() {
        // Does nothing, and does not flip the flag, until currentTimeView has been looked up by a
        // set-text helper.
        @Override
        public final void run() {
            if (Audio482539.this.currentTimeView != null) {
                Audio482539.this.currentTimeView.setVisibility(Audio482539.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio482539.this.blinkOn = !Audio482539.this.blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and the elapsed time once, then posts itself again on the seek bar
     * after 1000 ms. It does so only while the service reports playing, so it stops by itself on
     * pause or stop. updateSeekBarState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio482539.this.audioService != null && Audio482539.this.seekBar != null) {
                int pos = Audio482539.this.audioService.getCurrentPosition();
                // A position of -1 means unknown. The label shows 0:00, and the bar is still given
                // the -1 value.
                if (pos != -1) {
                    Audio482539.this.seekBar.setProgress(pos);
                    Audio482539.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio482539.this.seekBar.setProgress(pos);
                    Audio482539.this.setCurrentTimeText("0:00");
                }
                if (Audio482539.this.audioService.isPlaying()) {
                    Audio482539.this.seekBar.postDelayed(Audio482539.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482539_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Decides whether up navigation to a parent screen is offered, using the checker shared by all
     * instances.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A backgroundColor of -1 means no swatch: the controls bar keeps its color and only the text
     * colors are applied. A textColor of -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Wires the controls and the list, restores saved state, then either asks the manager for the
     * playlist or builds it from resources. The services are not bound here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482539_activity_title);
        ViewStub bottomToolbar = (ViewStub) findViewById(R.id.music_controls);
        if (bottomToolbar != null) {
            bottomToolbar.setLayoutResource(R.layout.music_controls);
            // The inflated layout's root keeps its own id.
            bottomToolbar.setInflatedId(View.NO_ID);
            View toolbar = bottomToolbar.inflate();
            if (toolbar == null) {
                // A stub that yields no controls takes no space.
                bottomToolbar.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and wired only if the inflated layout has it, so a layout that
        // lacks some buttons still works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself. The adapter is attached later, by refreshPlaylistView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the app name id as not yet resolved.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // Every key read here is written by onSaveInstanceState; the two methods must use the same
        // keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so the track-info flag counts
            // as set for the load scheduled below.
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back before the service connects. updateSeekBarState later
            // replaces it only when no title view was cached yet or the text is the placeholder.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // A launch from the notification never autoplays. A recreated screen neither autoplays nor
        // reads the AutoPlayTrack extra.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 means the launching intent asked for no particular track. It is read on a fresh
            // launch only, as autoPlayOnStart below.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // A load starts only while the playlist manager is idle. If it is already loading or
        // expanding, its result arrives later through PlaylistManagerReceiver, which is registered
        // in onStart.
        if (!Audio482539_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482539_track_types, R.array.Audio482539_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day is the maximum age accepted for the saved list. 0 is passed
                // instead while a track-info dialog is shown or pending.
                schedulePlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built at once from the four parallel resource arrays,
                // using the stored shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio482539/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio482539_track_files, R.array.Audio482539_track_titles, R.array.Audio482539_track_descriptions, R.array.Audio482539_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // If the service is not connected yet, refreshPlaylistView shows the list without
                // autoplay, and onServiceConnected consumes the autoplay flags later.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. A fresh launch works out the expandable flags itself, while a
            // recreated screen keeps the ones it just restored.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio482539_track_types, R.array.Audio482539_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // Shows refresh progress. If the menu does not exist yet, the request waits until
            // onCreateOptionsMenu runs.
            if (Audio482539_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its container. onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 uses theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so a second
     * onStart without an onStop between them does nothing twice. onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player mode is read again on every start, so a preference change applies when the
        // screen returns.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind carries a START action and player type 0. playTrackAt binds with its PLAY
            // intent instead when the connection has been lost.
            Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
            // Binding creates the service when it is not already
            // running.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver drops all of them unless the service holds this screen's list.
        if (this.serviceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, audioServiceFilter);
            }
        }
        // Results from SetRingtoneService, which setRingtoneForItem starts.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist-manager results: loaded, not loaded, saved, expanded and error. They replace
        // the local list, or fall back to expanding it.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Cache events. Status changes only redraw the rows; the other three start a resync.
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // Draws the controls from whatever service reference is held. onServiceConnected draws
        // them again once the binding is live.
        updateSeekBarState();
    }

    /**
     * On return from the background, an expandable list is refreshed. It is re-expanded if the
     * manager reports EXPANDED, reloaded with a one-day maximum age if SAVED, and left alone for
     * any other status. Non-expandable lists are not touched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio482539_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, so restoreListScroll
     * can go back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every value that onCreate reads back. The dialog's scroll offset is refreshed only
     * while the dialog is showing; otherwise the last stored offset is written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Tears down what onStart set up, in this order: save the list, stop the sync, unbind both
     * services, unregister the receivers, drop cached views, and hide refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No extra save is sent while the manager is saving or expanding. An expansion saves on
        // its own, because expandPlaylist asks for SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable && !Audio482539_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync reads cacheService from a background thread, and cacheService is cleared just
        // below.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindRequested is cleared together with the binding, so the next onStart binds again. A
        // bind still pending, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Views are dropped so they are looked up again after a restart. A null title view also
        // makes updateSeekBarState write the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A running metadata fetch is cancelled, and the pending item and the service reference are
     * released.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system write-settings screen
        if (requestCode == 50) {
            // The permission is checked again instead of relying on resultCode. If it was granted,
            // the stored request resumes through setAsSound, which may still ask for the storage
            // permission. If not, the request is dropped.
            if (canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    setAsSound(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the menu sound groups 1 to 3 that setAsSound passes in. They map to stored
     * sound types 1, 2 and 4 (ringtone, notification, alarm). An empty grantResults array means
     * the request was interrupted and counts as a denial. The pending
     * request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The framework calls this after onCreate, so a refresh-progress request made before then
     * waits in progressWhenActionReady until here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is either pinned to the toolbar with its icon or removed.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when a refresh is needed. Its reference is stored so
        // showRefreshAction and hideRefreshAction can expand or collapse its action view.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the submenu entry that matches the stored mode is checked. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem mi = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu submenu2 = item2.getSubMenu();
            if (submenu2 != null) {
                int nId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        nId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        nId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        nId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi2 = submenu2.findItem(nId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode newMode;
        Playlist.ShuffleMode newMode2;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // If the service is not prepared, the local current item is described by
                // getNowPlayingText. Otherwise the service's now-playing text is wrapped in
                // listening_to, unless it is empty or the no_track placeholder, and a remote
                // current item adds a space and its uri. Example: text "Song" with a remote item
                // gives the listening_to sentence for Song, a space, then the uri. If nothing is
                // found, the app name is shared.
                String shareText = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop reaches the service as a started command, not as a direct call.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Scrolls the current row to the top of the list, or shows a toast when there is no
            // current track.
            case R.id.goto_current_track:
                int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : -1;
                if (currentIndex >= 0) {
                    this.layoutManager.scrollToPositionWithOffset(currentIndex, 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The scroll position is saved first so the rebuilt list reopens at the same place.
            // expandPlaylist shows progress until the expansion result arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio482539");
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                newMode2 = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode2, null);
                break;
            case R.id.shuffle_mode_off:
                newMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode2, null);
                break;
            // The repeat entries act only when a list is loaded; without one they fall through to
            // super.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry was added with its row position as the item id and its action as the group id, so
     * both are recovered here. An id of -1 is not one of those entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Here the item is only stored and dialog 3 shown; onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(index);
                if (infoItem != null) {
                    this.pendingTrackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound groups first need the system write-settings permission on API level M and
            // above. Without it, the request is stored and the user is sent to the settings
            // screen, and onActivityResult resumes it. With it, setAsSound goes on to the storage
            // permission.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            // Shares one row: it is described by getNowPlayingText, falls back to the app name, or
            // shows a toast when the list or the item is missing.
            case 4:
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Download and play. A PLAY command for this row, carrying the list id, the manager
            // prefix, the title, and a PendingIntent that loads the saved JSON list, is wrapped in
            // an immutable PendingIntent. That PendingIntent goes to the cache service as the
            // download's autoplay intent. Live streams and non-cacheable items are ignored.
            case 11:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets its own UniqueIds.next() code. PendingIntents
                        // whose intents differ only in extras are otherwise treated as the same
                        // one and would share extras.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_MANAGER_PREFIX", Audio482539_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio482539_PlaylistManager.createLoadIntent(this, "Audio482539_playlist.json");
                        playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            // A bound cache is called directly. Otherwise the same download is
                            // sent as a started DOWNLOAD command with the autoplay extras.
                            if (this.cacheService != null) {
                                this.cacheService.download(item1.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", item1.uri);
                                download.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", true);
                                download.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio482539");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only: the item is queued without autoplay, either directly or through a
            // DOWNLOAD command.
            case 12:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(item2.uri);
                        } else {
                            Intent cache_pl = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cache_pl.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", item2.uri);
                            cache_pl.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false);
                            startService(cache_pl);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache. There is no command fallback, so nothing happens
            // while the cache is unbound.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item3 = this.playlist.getItem(index);
                    if (item3 != null) {
                        this.cacheService.cancelDownload(item3.uri);
                    }
                }
                return true;
            // Both groups play the row through the same path as a row tap.
            case 14:
            case 15:
                playTrackAt(index);
                Analytics.logEvent("Audio", "Play", "Audio482539");
                return true;
            // Pause and stop act only when the row is the service's current track on this same
            // list. resumePosition and auto-resume are reset before the command is sent.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Restart. For the track the service is on, playback seeks to 0 and the stored
            // progress is cleared. For any other row, only the cache's stored progress is cleared,
            // which needs the bound cache. Rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean stoppedCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                    boolean updateList = false;
                    if (stoppedCurrent) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        }
                        updateList = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, either directly or through a started DELETE command.
            case 19:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(index);
                    if (item4 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(item4.uri);
                        } else {
                            Intent delete_cached_file = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete_cached_file.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", item4.uri);
                            startService(delete_cached_file);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio482539");
        }
    }

    /**
     * The header falls back to a generic title when the item is null, and track info is offered
     * only for a real item. The ringtone entry also requires telephony. Groups 1 to 4, 6 and 11 to
     * 19 are handled in onContextItemSelected; the download groups only for cacheable, non-live items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Handles the bottom-bar buttons. Next and previous drive the service only when it holds this
     * list; otherwise they only move the local current index and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Play hands this screen's list to the service and asks it to play the local
                // current index, or 0 when there is no list.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Analytics.logEvent("Audio", "Play", "Audio482539");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode current = getRepeatMode();
                    switch (current) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * The list reaches the manager through its static current-playlist slot, not through the
     * intent, so the slot is set before the SAVE command starts. The receivers read results back
     * from the same slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.SAVE", null, this, Audio482539_PlaylistManager.class);
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio482539_playlist.json");
        Audio482539_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * list from resources instead.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.LOAD", null, this, Audio482539_PlaylistManager.class);
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio482539_playlist.json");
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, and also the list's
     * playback state and current index when there is a list. When no row is fully visible the
     * index is -1, and 0 is stored instead. commit writes synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to 0 when nothing was saved. It runs each time
     * refreshPlaylistView runs.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Takes a RingtoneManager type, not a menu group. TYPE_ALARM is 4, so passing group 3 here
     * would throw.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garmezo.BTS.TopSongmp3.FakeLove.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gives OFF when nothing is stored. valueOf throws if the stored text is not a RepeatMode
     * name. It returns null only when there is no preferences object.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            return Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The stored preference comes first. The list's mode, then the service's mode, are reached
     * only when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores it so
     * getRepeatMode returns it from then on. Menu entries pass a null message and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Gives SEQUENTIAL when nothing is stored, and otherwise follows the same rules as
     * loadSavedRepeatMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            return Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same order as getRepeatMode: the stored preference, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. It also reshuffles the service's list,
     * unless sharesOrder reports that the service's list shares order with the local one.
     * Switching to SEQUENTIAL only sets the mode; the order is not restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        Playlist p = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !p.sharesOrder(this.playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Puts a list built from only the name, modes and owner class into the manager's slot, then
     * asks the manager to fill it from the four resource arrays and save the result to the JSON
     * file. Progress shows until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482539_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio482539/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio482539_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482539_track_files);
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482539_track_titles);
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482539_track_descriptions);
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482539_track_types);
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio482539_playlist.json");
        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls hand it the new list. The scroll position is
     * restored either way. Autoplay needs the service too. Example: launched with AutoPlayTrack 3
     * while the service is stopped, track 3 plays and both autoplay flags are cleared.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio482539));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither request pending, there is nothing to consume.
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean playingThisPlaylist2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist2)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Selects the row locally even when it cannot play. Playback starts only when the adapter has
     * an item at the index and a service reference exists. If the binding was lost, the same PLAY
     * intent also binds again, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that updateSeekBarState writes the new title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    /** Points the service at the given playlist, keeping the track it is already playing selected. */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the new list to playlist before calling, so a service list
                // identical to it needs no index matching. A service list that is not the same
                // list returns early and is left alone.
                if (!playerPlaylist.isIdentical(this.playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise that item is searched for in the new list, first as an item and
                    // then by uri. Example: the service plays a track at index 2 of its list, and
                    // the reloaded list has that track at 5, so the new list's current index
                    // becomes 5.
                    int newTrackIndex = playerPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copying the service's state lets the adapter mark the row as playing or paused.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Collapses the refresh action view and forgets any pending request to show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenActionReady = false;
    }

    /**
     * If the menu entry exists, its action view expands at once. Otherwise the request is kept for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean showProgress;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
        this.progressWhenActionReady = showProgress;
    }

    /**
     * True whenever the service holds the same list, whatever its playback state, so stopped and
     * paused count as well.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Redraws the whole bar. With the service on this list, the bar is enabled. Once the service
     * is prepared, the maximum, title, elapsed time and total time come from the service, and the
     * progress updater starts if it is playing. Otherwise the bar is disabled and reset to 0:00
     * with the no_track title, the blink stops and the rows redraw.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is used only when no title view was cached, or the text
                    // is missing or the placeholder, so a real title set earlier is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call. Touch moves seek only while the service
                // plays this list, but the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress2, boolean fromTouch) {
                        if (fromTouch && Audio482539.this.audioService != null) {
                            if (Audio482539.this.isPlayingThisPlaylist()) {
                                Audio482539.this.audioService.seekTo(progress2);
                            }
                            Audio482539.this.setCurrentTimeText(TimeFormatter.format(progress2));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetNowPlayingBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the label without changing the enabled state or the total time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Tints both indicators from the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and any other value use the plain icon with the
     * inactive tint, and ALL_TRACKS uses it with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * SHUFFLE keeps whatever icon is shown and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while
     * the service plays this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Even with isPlaying true, pause stays hidden unless the service holds this list.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The set-text helpers look their view up once and reuse it afterwards. When the view is
     * missing they do nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when there is no view, so the text is still available to
     * onSaveInstanceState and to later comparisons.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts the paused blink of the elapsed time.
     */
    private void startNowPlayingBlink() {
        if (this.nowPlayingBlinker != null) {
            this.nowPlayingBlinker.start();
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible. It does nothing until currentTimeView
     * has been looked up.
     */
    private void resetNowPlayingBlink() {
        if (this.nowPlayingBlinker != null && this.currentTimeView != null) {
            this.nowPlayingBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a menu group from 1 to 3 and needs the storage permission. Without it, a rationale
     * dialog or a direct request follows, using the group as the request code, and
     * onRequestPermissionsResult continues from there. With it, the group is mapped to the
     * RingtoneManager type and the pending request is cleared.
     */
    private void setAsSound(int soundType, int index) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType still holds the group here, and
                                // onRequestPermissionsResult expects the group as the request
                                // code.
                                ActivityCompat.requestPermissions(Audio482539.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio482539.this.pendingSoundType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio482539.this.pendingSoundType = -1;
                                Audio482539.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio482539.this.pendingSoundType = -1;
                        Audio482539.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, list present, item at the index, not a live stream, and
     * telephony for ringtones. Each failure shows a toast. On success, SetRingtoneService gets the
     * item, the list's folder and the RingtoneManager type.
     */
    private void setRingtoneForItem(int index, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Below API level M the write-settings permission is granted at install time, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks. OK opens the system write-settings screen for this package
     * with request code 50. Cancel, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(final int soundType, int index) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garmezo.BTS.TopSongmp3.FakeLove"));
                        Audio482539.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio482539.this.pendingSoundType = -1;
                        Audio482539.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio482539.this.pendingSoundType = -1;
                Audio482539.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Only fully mounted storage counts. Read-only media report a different state and fail the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Phone type PHONE_TYPE_NONE means no telephony. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int type = manager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A remote
     * item adds a space and its uri. With no title, the uri alone is used. The result is wrapped
     * in the listening_to string, or empty without title and uri, so that callers share the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        String textNowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extras are joined with ", " in the order artist, album, year, inside one pair of
                // parentheses. Example: artist Band and year Y with no album give "Song (Band,
                // Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                if (item.isRemote()) {
                    // The title is never empty at this point, so a remote item always gets the
                    // title, a space, then the uri.
                    textNowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    textNowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                textNowPlaying = item.uri;
            }
        }
        return textNowPlaying.length() > 0 ? getString(R.string.listening_to, textNowPlaying) : "";
    }

    /**
     * A null uri counts as not new, the same as the rejected uri.
     */
    private boolean isNewTrackInfo(String uri) {
        if (uri == null || uri.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Requires a bound cache and a non-empty name, then checks that a file exists at the path the
     * cache service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Called when the cache connects, and for every cache broadcast except STATUS_CHANGE. The task
     * is given this activity before execute and reads it from its background thread.
     */
    void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /** Brings the cache states of the playlist's items in line with the files on disk and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio482539 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. Each loop checks
         * isCancelled, so onStop or a newer sync can stop it between rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean result = false;
            // Without a list or a bound cache, nothing changes and the task reports false.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean canRead = NetworkUtil.canReadCache();
                boolean canDownload = NetworkUtil.canDownload();
                if (this.activity.audioService != null) {
                    // match is true when the service holds this list. thisItem is the service's
                    // current item, or AudioItem.empty() when another list is playing; every row
                    // is checked against it with item.matches.
                    boolean match = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem thisItem = match ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean itemMatch = item.matches(thisItem);
                            // Keeps the downloaded flag in line with the disk. A flagged entry
                            // whose file cannot be read, or is missing, loses the flag. An
                            // unflagged entry in state DOWNLOADED gets the flag if its file is
                            // there, and otherwise falls back to NONE. Example: a DOWNLOADED entry
                            // whose file was deleted becomes NONE.
                            if (this.activity.cacheService.hasCacheEntry(fileName)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (!(canRead && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(fileName, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canRead && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Queued entries are enqueued again when downloading is allowed.
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current item on this list is set to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!match || !itemMatch)) {
                                    this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The row the service is on takes its state from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the row as it is.
                            if (match && itemMatch) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag is reconciled, using the same
                    // rules as above.
                    int len = this.activity.playlist.size();
                    for (int i2 = 0; i2 < len && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String fileName = item2.uri;
                            if (this.activity.cacheService.hasCacheEntry(fileName)) {
                                CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(fileName);
                                if (cacheItem2.downloaded) {
                                    if (canRead && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        this.activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.cacheService;
            }
            // True when any entry was changed, so onPostExecute redraws the rows.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task, or a run with no changes, redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A textColor of -1 takes the primary color of the toolbar theme, or keeps the current
     * activeColor when there is no theme. The inactive color is the theme's secondary color
     * derived from the active one, or equal to it without a theme. Shuffle and repeat get the
     * inactive tint here, and updateModeIndicators tints them again by mode.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int v = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = v;
            }
        } else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace the text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields and clears showingTrackInfo when closed
     * with OK or cancel. Dialog 3 is the indeterminate progress dialog shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio482539.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio482539.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog3) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog fetches again. With
                        // no running task, nothing is cleared here.
                        if (Audio482539.this.trackInfoTask != null) {
                            Audio482539.this.trackInfoTask.cancel(true);
                            Audio482539.this.trackInfoTask = null;
                            Audio482539.this.pendingTrackInfoItem = null;
                            Audio482539.this.removeDialog(3);
                        }
                    }
                });
                return dialog2;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 3, a fetch starts each time the dialog is shown. Live streams use StreamInfoTask
     * unless their uri is in lastBadHtml. Assets read metadata from an opened asset descriptor.
     * Everything else uses FileArtworkTask. Every path ends in dialog 2 or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose uri is not the rejected one is fetched by StreamInfoTask
                // using that uri.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask trackInfoTask = new StreamInfoTask(new Audio482539$16(this, item));
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(item.uri);
                        return;
                    }
                    // A rejected uri is not fetched; the work is handed to mainHandler instead.
                    this.mainHandler.post(new Audio482539$18(this, item));
                    return;
                }
                this.pendingTrackInfoItem = item;
                if (item.isAsset()) {
                    AssetMetadataTask trackInfoTask2 = new AssetMetadataTask(new Audio482539$17(this, item));
                    this.trackInfoTask = trackInfoTask2;
                    try {
                        String filename = item.uri;
                        // After recreation the list may still be loading.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws an IOException when the asset cannot be opened, for
                        // example when it is missing.
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        trackInfoTask2.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio482539.this.removeDialog(3);
                                    Toast.makeText(Audio482539.this, R.string.could_not_open_file, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by FileArtworkTask using
                // their uri.
                FileArtworkTask trackInfoTask3 = new FileArtworkTask(new Audio482539$17(this, item));
                this.trackInfoTask = trackInfoTask3;
                trackInfoTask3.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, and the work is posted to
            // mainHandler.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Audio482539$19(this));
            }
        } else if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            // Dialog 2 is filled only while showingTrackInfo is set. The artist, album, year,
            // shoutcast and description sections each show their heading, divider and text
            // together, or hide all three when the field is null or empty.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title string rather than hiding the
                // section.
                String text = this.trackInfoTitle;
                if (text == null || text.length() <= 0) {
                    text = getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            View header = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View header2 = this.trackInfoView.findViewById(R.id.album_heading);
            View line2 = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (header2 != null) {
                    header2.setVisibility(View.GONE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (header2 != null) {
                    header2.setVisibility(View.VISIBLE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View header3 = this.trackInfoView.findViewById(R.id.year_heading);
            View line3 = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (header3 != null) {
                    header3.setVisibility(View.GONE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (header3 != null) {
                    header3.setVisibility(View.VISIBLE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View header4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (header4 != null) {
                    header4.setVisibility(View.GONE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (header4 != null) {
                    header4.setVisibility(View.VISIBLE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View header5 = this.trackInfoView.findViewById(R.id.description_heading);
            View line5 = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (header5 != null) {
                    header5.setVisibility(View.GONE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (header5 != null) {
                    header5.setVisibility(View.VISIBLE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout. It uses trackInfoScrollY, which
                    // showTrackInfo resets to 0 for freshly fetched info.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio482539.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Drops the fetch reference without cancelling it.
     */
    void clearTrackInfoRequest() {
        this.trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Forgets the pending item, so onSaveInstanceState no longer saves it and a recreated screen
     * does not fetch it again.
     */
    void clearPendingItem() {
        this.pendingTrackInfoItem = null;
    }

    /**
     * Clears the fetch state at once. Then, on the main thread, it removes the progress dialog,
     * fills the trackInfo fields and shows dialog 2. Artist, album and year are emptied, so only
     * the title, stream details and description can show.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio482539.this.removeDialog(3);
                    String detailedText = "";
                    // The empty marker is compared by identity, so only the instance
                    // ResolvedTrack.empty() returns counts as "no metadata".
                    if (track == null || track == ResolvedTrack.empty()) {
                        Audio482539.this.trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (track.getSongTitle().length() <= 0) {
                            Audio482539.this.trackInfoTitle = item.title;
                        } else {
                            // Example: item title "Radio" and song title "Song" give "Radio", a
                            // blank line, then "Song".
                            Audio482539 audio482539 = Audio482539.this;
                            StringBuilder sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(separator).append(separator);
                            sb.append(track.getSongTitle());
                            audio482539.trackInfoTitle = sb.toString();
                        }
                        // Five lines joined by the line separator: online or offline from status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        detailedText = Audio482539.this.getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio482539.this.getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + separator + Audio482539.this.getString(R.string.metadata_peak_listeners, track.peakListeners) + separator + Audio482539.this.getString(R.string.metadata_max_listeners, track.maxListeners) + separator + Audio482539.this.getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    Audio482539.this.trackInfoShoutcast = detailedText;
                    Audio482539.this.trackInfoArtist = "";
                    Audio482539.this.trackInfoAlbum = "";
                    Audio482539.this.trackInfoYear = "";
                    Audio482539.this.trackInfoDescription = item.description;
                    Audio482539.this.trackInfoScrollY = 0;
                    Audio482539.this.showingTrackInfo = true;
                    Audio482539.this.showDialog(2);
                }
            });
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results that the manager leaves in its static slot. LOADED and EXPANDED replace
         * the local list, keep the stored modes over the loaded ones, sync the service, redraw,
         * and hand the list to the service when allowed. NOT_LOADED falls back to expanding. An
         * ERROR with status ERROR_EXPANDING hides refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced. The service is updated only if it
                // holds no list, or the same list as the old local one, so a different list keeps
                // playing.
                boolean updateService = true;
                if (Audio482539.this.audioService == null || (Audio482539.this.audioService.getPlaylist() != null && !Audio482539.this.audioService.getPlaylist().isSameAs(Audio482539.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio482539.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio482539.this.getShuffleMode();
                Playlist loadedPlaylist = Audio482539_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio482539.this.playlist = loadedPlaylist;
                    Audio482539.this.playlist.repeatMode = repeatMode;
                    Audio482539.this.playlist.shuffleMode = shuffleMode;
                    Audio482539.this.syncPlayerPlaylist(Audio482539.this.playlist);
                    Audio482539.this.refreshPlaylistView();
                    Audio482539.this.updateModeIndicators();
                    // Only a load saves again. An expansion is saved by the manager, because it
                    // was asked for SAVE_AFTER_EXPANDING.
                    Audio482539.this.savePlaylist();
                    if (updateService) {
                        Audio482539.this.audioService.setPlaylist(Audio482539.this.playlist);
                        Audio482539.this.audioService.resumePosition = 0;
                    }
                    Audio482539.this.updateSeekBarState();
                    if (Audio482539.this.audioService != null && Audio482539.this.isPlayingThisPlaylist() && Audio482539.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio482539.this.startNowPlayingBlink();
                    }
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio482539.this.expandPlaylist();
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio482539.this.audioService == null || (Audio482539.this.audioService.getPlaylist() != null && !Audio482539.this.audioService.getPlaylist().isSameAs(Audio482539.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio482539.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio482539.this.getShuffleMode();
                Playlist loadedPlaylist = Audio482539_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio482539.this.playlist = loadedPlaylist;
                    Audio482539.this.playlist.repeatMode = repeatMode;
                    Audio482539.this.playlist.shuffleMode = shuffleMode;
                    Audio482539.this.syncPlayerPlaylist(Audio482539.this.playlist);
                    Audio482539.this.refreshPlaylistView();
                    Audio482539.this.updateModeIndicators();
                    if (updateService) {
                        Audio482539.this.audioService.setPlaylist(Audio482539.this.playlist);
                        Audio482539.this.audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the slot held no list.
                Audio482539.this.hideRefreshAction();
                return;
            }
            if (!"com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio482539.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is ignored unless the service holds this list, so another list's
         * playback is never drawn on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio482539.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.STATE");
                // Preparing: title from the service, pause button shown, elapsed time at 0:00.
                // Stopped: bar reset, and the title blanked unless it is the placeholder. Playing:
                // a full redraw, which also starts the progress updater again. Paused: play button
                // and blinking time. The rows redraw for every state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio482539.this.audioService != null) {
                            Audio482539.this.setTrackTitle(Audio482539.this.audioService.getNowPlayingText());
                        }
                        Audio482539.this.updatePlayPauseButtons(true);
                        Audio482539.this.resetNowPlayingBlink();
                        if (Audio482539.this.seekBar != null) {
                            Audio482539.this.seekBar.setProgress(0);
                        }
                        Audio482539.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio482539.this.resetSeekBar();
                        Audio482539.this.updatePlayPauseButtons(false);
                        Audio482539.this.resetNowPlayingBlink();
                        if (Audio482539.this.statusText != null && !Audio482539.this.statusText.equals(Audio482539.this.getString(R.string.no_track))) {
                            Audio482539.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio482539.this.updateSeekBarState();
                        Audio482539.this.updatePlayPauseButtons(true);
                        Audio482539.this.resetNowPlayingBlink();
                        break;
                    case Paused:
                        Audio482539.this.updatePlayPauseButtons(false);
                        Audio482539.this.startNowPlayingBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio482539.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio482539.this.seekBar != null) {
                    // 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.SEEK_POSITION", 0);
                    Audio482539.this.seekBar.setProgress(pos);
                    Audio482539.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. While the service is stopped and a
                // real title is shown, incoming text clears the title instead. Example: stopped
                // with "Song" shown, incoming "Next" gives an empty title.
                String nowPlayingText = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio482539.this.getString(R.string.no_track);
                } else if (Audio482539.this.audioService != null && Audio482539.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio482539.this.statusText != null && !Audio482539.this.statusText.equals(Audio482539.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio482539.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action here. An ERROR's message replaces the title when
                // present.
                String errorMessage = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio482539.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A status change only redraws the rows. Syncing on it would loop, because CacheSyncTask's own
     * status updates raise that broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                RecyclerView.Adapter adapter = Audio482539.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The other three actions resync the row states with the files on disk.
            Audio482539.this.startCacheSync();
        }
    }
}
