package com.garmezo.BTS.TopSongmp3.FakeLove;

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
 * Listens for clicks on its own control buttons, and through refreshTrackList, which passes this
 * activity to the TrackListAdapter constructor, for row clicks and row context menus.
 */
public class Audio517807 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

    private static boolean registered = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Holds the swatch's bar color once onToolbarSwatchReady receives a value other than -1; it
	 * only paints the music controls background.
	 */
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so each start has one registration per receiver.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set by showRefreshMenu when the refresh item does not exist yet, so that onCreateOptionsMenu
	 * expands it as soon as it is inflated. It survives recreation through the saved bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the track resources need expanding. The list then arrives later from the playlist
	 * manager, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once the list and the service are both ready. It is set only on a
	 * fresh launch that did not come from the notification, and the first of onServiceConnected or
	 * refreshTrackList that sees both the list and the service clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * The list shown by the adapter. onServiceConnected may replace it with the service's own
	 * object when the two describe the same playlist, after which both sides share one current
	 * index and order.
	 */
	private Playlist playlist;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle so the title survives
	 * recreation, and several checks compare it with the no_track string.
	 */
	private String statusText;

	private boolean retaining;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Obtained from the binder in onServiceConnected and set to null in onDestroy. Uses guard
	 * against null, directly or through isCurrentPlaylistPlaying, because clicks and broadcasts
	 * can arrive before the bind completes.
	 */
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioService = (AudioService)((AudioBinder)iBinder).service.get();
			serviceBound = true;
			// The controls are refreshed before the lists are reconciled, so they reflect the
			// service's state even if none of the steps below apply.
			refreshPlaybackUi();
			// A paused session of this playlist makes the elapsed time blink, as the Paused
			// broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles the two lists. If the service holds a non-empty list that isSameAs ours,
			// its object replaces ours and goes into the adapter, so position and order come from
			// the service. If the service has no list or an empty one, ours is handed to it. A
			// non-empty list for another playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist playerList = audioService.getPlaylist();
				if (playerList != null && playerList.size() != 0) {
					if (playlist.isSameAs(playerList)) {
						playlist = playerList;
						// The resume position is reset to 0 and auto resume turned off whenever
						// the lists are joined here, as in the other hand-over paths.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						TrackListAdapter tracks = (TrackListAdapter)recyclerView.getAdapter();
						if (tracks != null) {
							tracks.setPlaylist(playerList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launching intent wins over the default play-from-0.
				// Both flags are cleared so playback starts only once per launch. As in
				// refreshTrackList, autoplay never interrupts something else.
				boolean idle = audioService.isStopped() ||
					audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on a different playlist counts as idle, so track
				// autoPlayTrack starts. A service paused on this same playlist is not idle, and
				// neither is one that is playing any list.
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// The icons are set here because the effective modes can fall back to the service's
			// own modes, which are only reachable once it is bound.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. serviceBindRequested stays true, so onStart does not bind
			// again, while playTrackAt binds anew because serviceBound is false.
			serviceBound = false;
		}
	};
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;

	/**
	 * Null whenever the cache service is unbound; context menu actions then fall back to sending
	 * intents through startService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart, so true means a bind was accepted, and set
	 * again in onServiceConnected.
	 */
	private boolean cacheBound;
	private TrackInfoLoader metadataLoader;

	/**
	 * The running cache reconciliation, if any; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Playlist file name given to the playlist manager for load, save and expand, and to the load
	 * intent inside the download-and-play request.
	 */
	private static final String FILENAME_PLAYLIST = "Audio517807_playlist.json";
	/**
	 * The cache file selected on each cache service connect; FILENAME_OLD_CACHE is merged into it
	 * right after.
	 */
	private static final String FILENAME_CACHE = "audio_cache.dat";
	private static final String FILENAME_OLD_CACHE = "Audio517807_cache.dat";

	/**
	 * Used as context menu group ids, which onContextItemSelected switches on, so all must differ.
	 * MENU_ID_RINGTONE to MENU_ID_ALARM_SOUND also reach checkStoragePermissionAndSet as request
	 * codes through onActivityResult.
	 */
	private static final int MENU_ID_TRACK_INFO = 6;

	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY_ONLINE = 14;
	private static final int MENU_ID_PLAY_OFFLINE = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_RESET = 18;
	private static final int MENU_ID_DELETE = 19;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Must stay equal to MENU_ID_RINGTONE, MENU_ID_NOTIFICATION_SOUND and MENU_ID_ALARM_SOUND.
	 * requestWriteSettings stores the menu id, and onActivityResult hands that value to
	 * checkStoragePermissionAndSet, whose switch matches these codes. With 1, 2 and 3 on both
	 * sides, a ringtone request resumes as REQUEST_CODE_SET_RINGTONE.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

	/**
	 * Launch extras: the track to start on a fresh launch, and a flag that suppresses autoplay
	 * when the activity is opened from the notification.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * The shuffle and repeat keys live in the getPrefs file. The list index, player state and
	 * current track keys are written by saveListPosition to the activity's own getPreferences file
	 * instead.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
	 * the same constant.
	 */
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_PENDING_TRACK_INFO_TRACK = "GettingTrackInfo";
	private static final String EXTRA_LAST_FAILED_STREAM_URI = "LastBad7Html";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Resolved once in onCreate; -1 means not yet looked up.
	 */
	int appNameResId = -1;

	/**
	 * Track info dialog state, kept in fields and in the saved bundle so that an open dialog can
	 * be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set by the track info menu choice and cleared
	 * by showTrackInfo, by a failed asset open or by cancelling the progress dialog.
	 */
	AudioItem pendingItem;
	PendingLoader pendingTask;
	/**
	 * Compared by isNewTrackInfo to avoid querying the same stream again. Being volatile, a write
	 * on one thread is visible to reads on others.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO, then filled in onPrepareDialog and
	 * read for its scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * A sound request waiting on a permission step; -1 in both fields means none. Each path that
	 * ends the request, whether granted, denied or cancelled, puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * One Toast reused by showToast, so quick repeated toggles replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyToolbarColor, called at the end of onCreate and from
	 * onToolbarSwatchReady, replaces both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Set when bindService is called and cleared in onStop, so a second onStart before the
	 * connection arrives does not bind twice.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Switches that gate both the context menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Phase of the blink: the next tick shows the time view when true and hides it when false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
	 * switches dialogs through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The time view is toggled on every tick; stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
	    public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
	    }
	});

	private int displayRotation = -1;

	/**
	 * Track index from the launch intent, or -1 when none; consumed once by onServiceConnected or
	 * refreshTrackList.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.Audio517807_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.garmezo.BTS.TopSongmp3.FakeLove.R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(com.garmezo.BTS.TopSongmp3.FakeLove.R.layout.audio_main);
	}

	/**
	 * A bar color of -1 leaves the controls background as it is; bodyColor goes to
	 * applyToolbarColor, which treats -1 as a request for the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int bodyColor) {
		if (barColor != -1) {
			toolbarColor = barColor;

			LinearLayout musicControls =
				(LinearLayout)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(bodyColor);
	}

	/**
	 * Builds the controls and the list, restores saved state, decides on autoplay, and either
	 * builds the playlist at once or asks the playlist manager for it. The services are bound
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.Audio517807_activity_title);

		// The controls layout is inflated in place of the stub. With the inflated id set to NO_ID
		// the inflated root keeps its own id, and the later lookups of play, pause and the other
		// controls find views inside it.
		ViewStub viewStub = (ViewStub)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(com.garmezo.BTS.TopSongmp3.FakeLove.R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseVisibility toggles them on
		// every state change; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

        // The list view is set up before the playlist code below, because refreshTrackList returns
        // early while recyclerView is null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = com.garmezo.BTS.TopSongmp3.FakeLove.AppInfo.getAppNameResId(this);
		}

		// True when a saved pendingItem shows that a track info fetch was under way before
		// recreation.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			lastFailedStreamUri = savedInstanceState.getString(EXTRA_LAST_FAILED_STREAM_URI);
			pendingItem = savedInstanceState.getParcelable(EXTRA_PENDING_TRACK_INFO_TRACK);
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			// Restores the title at once; refreshPlaybackUi replaces it only when the view is
			// missing or the text is null or the no_track string.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Like autoPlayPending below, read on a fresh launch only.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// For example, a fresh launch from the launcher gives true, a launch from the notification
		// gives false, and a rotation gives false because the bundle is present.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from its saved file and any other
		// list is built here from the resource arrays. When the manager is busy, its broadcast
		// will deliver the list, and only the refresh flags and spinner are set here.
		if (!Audio517807_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_types,
					com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day, but 0 while track info is
				// shown or being fetched after a restore.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Uses the same name, load mode and modes as expandPlaylist, so both ways of
				// building produce lists with matching settings.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio517807/playlist_0";
				builder.fromResources(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_files,
						com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_titles,
						com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_descriptions,
						com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// The adapter is attached right away, since this list needs no round trip through
				// the manager.
				refreshTrackList();
			}
		} else {
			// After a restore both flags already came from the bundle, so they are computed here
			// only on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_types,
					com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio517807_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.contentAdLayout));

		Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar color until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.contentAdLayout));
	}

	/**
	 * A negative position, such as a row with no adapter position, is ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		Analytics.logEvent("Audio", "Play", "Audio517807");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ID_TRACK_INFO, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony; the notification and alarm entries only need their
		// switches.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_ID_RINGTONE, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_ID_NOTIFICATION_SOUND, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_ID_ALARM_SOUND, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_ID_SHARE, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_share);
		}
		// Download entries appear only for cacheable tracks that are not live streams, while play,
		// pause, stop and restart are offered for every valid row.
		if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
			menu.add(MENU_ID_DOWNLOAD_AND_PLAY, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_download_and_play);
			menu.add(MENU_ID_DOWNLOAD, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_download);
			menu.add(MENU_ID_CANCEL_DOWNLOAD, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_cancel_download);
			menu.add(MENU_ID_DELETE, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_delete_download);
		}
		menu.add(MENU_ID_PLAY_ONLINE, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_play);
		menu.add(MENU_ID_PAUSE, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_pause);
		menu.add(MENU_ID_STOP, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_stop);
		menu.add(MENU_ID_RESET, position, Menu.NONE, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_restart);
	}

	/**
	 * Binds the audio and cache services, registers the four local receivers and refreshes the
	 * controls. onStop undoes each of these steps, so every start pairs with one stop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		// The audio bind is requested once per start; serviceBindRequested keeps a pending bind
		// from being repeated, and onStop resets both flags.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Receivers are created only when missing; onStop nulls each after unregistering it, so
        // the next onStart registers a fresh one.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
				new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
				new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
        }

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// The service may not be bound yet, in which case this shows the idle no_track state until
		// onServiceConnected refreshes the controls again.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is stored on every pause so that refreshTrackList can return a
		// recreated list to it.
		saveListPosition();

		retaining = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Save any dynamic state information that should be retained.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is written only when set; onCreate reads a non-null value as a fetch in
		// progress and loads the playlist with a zero maximum age.
		if (pendingItem != null) {
			outState.putParcelable(EXTRA_PENDING_TRACK_INFO_TRACK, pendingItem);
		}

		outState.putString(EXTRA_LAST_FAILED_STREAM_URI, lastFailedStreamUri);

		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);

		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on each stop, unless the manager is already saving or expanding, in
		// which case no save is started here.
		if (playlistExpandable) {
			if (!Audio517807_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// A reconciliation still running is cancelled, since it reads both services through this
		// activity and they are unbound just below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending, or one whose service disconnected, is unbound too.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// cacheService is cleared along with the bind, so menu actions after this send
		// startService intents instead.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing trackTitleView makes the next refreshPlaybackUi take the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;

		// The refresh spinner is collapsed and the remembered request to show it is cleared.
		hideRefreshMenu();
	}

	@Override
	public void onDestroy() {
		// A track info loader still running is cancelled so that it does not report back into a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an EXPANDED status from the manager means the list is expanded again, and
		// SAVED means the saved file is loaded with a one day maximum age; any other status
		// changes nothing here.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio517807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as startService intents. Previous and next go to the
	 * service only when it holds this playlist; otherwise they only move the local list's current
	 * index.
	 */
	@Override
	public void onClick(View src) {
		if (src == null) {
			return;
		}

		switch (src.getId()) {
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.play: {
				// The local list is handed to the service before the play intent, and the intent
				// names the local current index, or 0 without a list. For example, with current
				// index 4 the service is asked to play track 4 of this list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					Analytics.logEvent("Audio", "Play", "Audio517807");
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.prev: {
				// When the service holds a different list or none, previous moves only this list's
				// pointer and redraws the rows, without telling the service.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.next: {
				if (isCurrentPlaylistPlaying()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_shuffle_is_off));
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Runs on each showDialog. For the info dialog it fills the title and hides any of the artist,
	 * album, year, stream status and description sections whose text is null or empty. For the
	 * progress dialog it starts a loader for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows the track_has_no_title string instead of
						// a blank line.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.track_has_no_title));
					}

					// Each section is a heading, a divider and a text view, shown or hidden
					// together, so an empty field leaves no empty heading behind.
					View artistHeading = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The restore is posted so it runs after the dialog is laid out;
							// ScrollView clamps scrollTo to its content, which before layout may
							// be too short for the saved offset.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
							        public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_PROGRESS: {
				// pendingItem is read once into item, and each branch stores the task it starts in
				// pendingTask so that cancelling the progress dialog can cancel it.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried for their status; other tracks have their metadata
					// read from an asset or from a file.
					if (item.type.isLiveStream()) {
						// A stream whose uri matches lastFailedStreamUri is not queried again; the
						// dialog shows without status lines.
						if (isNewTrackInfo(item.uri)) {
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Audio517807$16(this, item));
							pendingTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, ResolvedTrack.empty());
						}
					} else {
						pendingItem = item;
						MetadataCallback callback = new Audio517807$17(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTask = task;
							try {
								String trackPath = item.uri;
								// Asset paths are relative to the playlist's audio folder. For
								// example, folder "audio" and uri "a.mp3" give "audio/a.mp3",
								// while an empty or null folder leaves the uri as it is.
								// After recreation the list may still be loading.
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									trackPath = audioFolder + "/" + trackPath;
								}
								task.execute(getAssets().openFd(trackPath));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio517807$18(this, item));
								}
							}
						} else {
							FileArtworkTask task = new FileArtworkTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Without a pending item there is nothing to fetch, and a runnable is posted
					// to the handler instead.
					if (handler != null) {
						handler.post(new Audio517807$19(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Called once per id until removeDialog; the info dialog's view is kept in trackInfoView
	 * because onPrepareDialog fills it for each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.garmezo.BTS.TopSongmp3.FakeLove.R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing showingTrackInfo on OK or on cancel keeps a later
								// recreation from saving the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the loader and removes the dialog, so the
				// next request builds a new one; without a loader nothing happens.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progress;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.garmezo.BTS.TopSongmp3.FakeLove.R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is forced onto the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set. If showRefreshMenu ran before
		// this menu existed, startProgressWhenReady is true and the spinner is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the radio item matching the current modes each time the menu opens, so the menu
	 * agrees with the toolbar toggles.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem groupItem = menu.findItem(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shuffle_mode);
		if (groupItem != null) {
			SubMenu sub = groupItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				MenuItem item =
					sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shuffle_mode_off : com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		groupItem = menu.findItem(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode);
		if (groupItem != null) {
			SubMenu sub = groupItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

				// OFF, or any mode the switch does not name, checks the repeat_mode_off item.
				int id = com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode_all;
						break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for when a menu option is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result says whether the choice was handled here. The shuffle items, and the repeat items
		// when there is no list, leave it false so the base class also sees them.
		boolean result = true;
		switch (item.getItemId()) {
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.goto_current_track: {
				// -1 means no list or no current track; a valid index is scrolled to the top of
				// the view.
				int current = playlist != null ? playlist.getCurrentIndex() : -1;
				if (current >= 0) {
					layoutManager.scrollToPositionWithOffset(current, 0);
				} else {
					Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.refresh: {
				// Save the first visible track so that the list can return there when it is recreated
				saveListPosition();
				expandPlaylist();

				Analytics.logEvent("Audio", "Refresh", "Audio517807");
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.share:
				// While the service has a prepared track, the text is the listening_to string
				// around its now playing text, skipped when that text is the no_track string, plus
				// a space and the uri for remote items. Otherwise describeNowPlaying describes the
				// list's current item, and an empty result falls back to the app name.
				String value = "";
				AudioItem currentItem = null;
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_track))) {
						value = getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.listening_to, nowPlaying);
					}

					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (value.length() > 0)
							value += " ";

						value += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						value = describeNowPlaying(playlist.getCurrentItem());
					}
				}
				if (value.length() == 0)
					value = getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.listening_to, com.garmezo.BTS.TopSongmp3.FakeLove.AppInfo.getAppName(this, appNameResId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, value);

				startActivity(shareIntent);
				break;
			case com.garmezo.BTS.TopSongmp3.FakeLove.R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				result = false;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track position and goes to the base class.
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id picks the action and the item id carries the track position set in
		// onCreateTrackContextMenu. Every MENU_ID_ value must therefore stay distinct from the others.
		switch (item.getGroupId()) {
			// The info request runs in two steps: the item is remembered, then showDialog on the
			// progress dialog makes onPrepareDialog start the loader for it.
			case MENU_ID_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			// Write-settings permission is checked first. If it is missing, requestWriteSettings
			// remembers the menu id and the track, and onActivityResult continues with the storage
			// check.
			case MENU_ID_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, track);
					} else {
						requestWriteSettings(MENU_ID_RINGTONE, track);
					}
				}
				break;
			}
			case MENU_ID_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, track);
					} else {
						requestWriteSettings(MENU_ID_NOTIFICATION_SOUND, track);
					}
				}
				break;
			}
			case MENU_ID_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(REQUEST_CODE_SET_ALARM_SOUND, track);
					} else {
						requestWriteSettings(MENU_ID_ALARM_SOUND, track);
					}
				}
				break;
			}
			// Sharing a row uses describeNowPlaying for that row, falling back to the app name
			// when the row has neither title nor uri.
			case MENU_ID_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null) {
							String value = describeNowPlaying(selectedItem);
							if (value.length() == 0)
								value = getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.listening_to, com.garmezo.BTS.TopSongmp3.FakeLove.AppInfo.getAppName(this, appNameResId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, value);
						} else {
							Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Both play entries start the row through playTrackAt.
			case MENU_ID_PLAY_ONLINE: {
				playTrackAt(track);

				Analytics.logEvent("Audio", "Play", "Audio517807");
				break;
			}
			case MENU_ID_PLAY_OFFLINE: {
				playTrackAt(track);

				Analytics.logEvent("Audio", "Play", "Audio517807");
				break;
			}
			// Builds a play intent for the service, wraps it in a PendingIntent and passes it with
			// the download request to the cache service. The play intent carries the track index,
			// this playlist's id, the manager's action prefix, the title if there is one, and a
			// PendingIntent for the manager's load action on FILENAME_PLAYLIST.
			case MENU_ID_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Request code for the pending intent
							int requestId = UniqueIds.next();

							// Intent that starts playback once the track has been cached
							String caption = selectedItem.title;

							Intent playNow = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.PLAY", null, this, AudioService.class);
							playNow.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", track);
							playNow.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playNow.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_ID", playlist.id);
							}

							playNow.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_MANAGER_PREFIX", Audio517807_PlaylistManager.getActionPrefix());

							if (caption != null && !caption.isEmpty()) {
								playNow.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TITLE", caption);
							}

							Intent playlistLoadIntent = Audio517807_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
							// Each save draws fresh request codes. Without FLAG_UPDATE_CURRENT a
							// matching PendingIntent that already exists is returned unchanged, so
							// reusing a code could deliver the extras of an earlier save.
							playNow.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

							// Wrap the intent in a pending intent for the AudioCacheService
							PendingIntent afterCache = PendingIntent.getService(this, requestId, playNow, PendingIntent.FLAG_IMMUTABLE);
							if (afterCache != null) {
								// If there is no cache service running, we need to start it rather than send it a command
								if (cacheService == null) {
									Intent serviceIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
									serviceIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
									serviceIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT", afterCache);
									startService(serviceIntent);
								} else {
									cacheService.download(selectedItem.uri, false, true, afterCache);
								}

								Analytics.logEvent("Audio", "Play", "Audio517807");
							} else {
								Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case MENU_ID_DOWNLOAD: {
				// A plain download goes straight to a bound cache service, or starts the service
				// with a DOWNLOAD intent and AUTOPLAY false when it is not bound.
				Intent downloadIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService == null) {
							downloadIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false);
						} else {
							cacheService.enqueueDownload(selectedItem.uri);
						}
					}
					if (downloadIntent != null) {
						startService(downloadIntent);
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; with none bound the choice does nothing.
			case MENU_ID_CANCEL_DOWNLOAD: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; for any other row the choice is ignored.
			case MENU_ID_PAUSE: {
				if (audioService != null) {
					// Only applies to the track that is currently playing
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrent(track)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			}
			case MENU_ID_STOP: {
				if (audioService != null) {
					// Only applies to the track that is currently playing
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrent(track)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			}
			case MENU_ID_RESET: {
				if (audioService != null) {
					if (playlist != null) {
						// Reset the saved position; the player is also rewound if this is the current track
						boolean progressReset = false;
						// For example, restarting a row that is not current with no bound cache
						// service resets nothing and skips the redraw, while with a cache service
						// only that row's stored progress goes to 0.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemKey(track), 0);
							}

							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(track), 0);
							progressReset = true;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			// Deletion goes to a bound cache service directly, or starts the service with a DELETE
			// intent.
			case MENU_ID_DELETE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteFromCache(selectedItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The request code picks the sound type and permissionTrackIndex, stored before the request,
	 * picks the track; only a first grant result of PERMISSION_GRANTED sets the sound. Both
	 * pending fields are cleared afterwards, whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// We use this to check for permission to set system settings
		if (requestCode == 50) {
			// Request code 50 is the one requestWriteSettings uses. If the setting is now allowed,
			// the remembered request continues to the storage check; if not, it is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					checkStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state name and current index, in the activity's own preference file.
     */
    private void saveListPosition() {
    	if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			// Save the first visible track so that the list can return there when it is recreated
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null) {
	                editor.putInt(PREF_LIST_INDEX, index);
	            	if (playlist != null) {
	                	AudioService.PlaybackState playerState = playlist.playbackState;
	                	editor.putString(PREF_PLAYER_STATE, playerState.name());
	            		editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
	            	}
	                editor.commit();
	        	}
	        }
		}
    }

	/**
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
        }
	}

	/**
	 * For example, title "Song", album "A", artist "B" and year "C" give "Song (A, B, C)",
	 * followed by the uri if the item has a link. Without a title only the uri is used. The result
	 * is wrapped in the listening_to string, or empty without title and uri, so that callers share
	 * the app label.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String caption = item.title;
			if (caption != null && caption.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Other combinations follow the same order with comma separators: artist and year
				// alone give "Song (B, C)", and a year alone gives "Song (C)".
				if (hasAlbum || hasArtist || hasYear) {
					caption += " (";
					if (hasAlbum) {
						caption += album;
						if (hasArtist) {
							caption += ", " + artist;
						}
						if (hasYear) {
							caption += ", " + year;
						}
					} else if (hasArtist) {
						caption += artist;
						if (hasYear) {
							caption += ", " + year;
						}
					} else if (hasYear) {
						caption += year;
					}
					caption += ")";
				}
				if (item.isRemote()) {
					if (caption.length() > 0)
						caption += " ";
					caption += item.uri;
				}
				nowPlaying = caption;
			} else {
				// A track without a title falls back to its uri; with neither, the result is
				// empty.
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					nowPlaying = item.uri;
			}
		}
		return nowPlaying.length() > 0 ? getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null uri counts as not new, so no query starts for it.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager is taken as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Settings.System.canWrite exists only from API 23; below that the check is skipped and true
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The same click listener receives both buttons and tells them apart by its which argument,
	 * while dismissing with back goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request, then offers to open the system write-settings screen for this app
	 * with request code 50, which onActivityResult answers. Declining or dismissing clears the
	 * remembered request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.garmezo.BTS.TopSongmp3.FakeLove"));
							startActivityForResult(intent, 50);
							break;
						}
						case Dialog.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
						default: {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * Remembers the request. If storage permission is missing, it shows an explanation first when
	 * the platform asks for one, then requests the permission, and the fields stay set until
	 * onRequestPermissionsResult. With the permission already granted, the sound is set at once
	 * and the fields cleared.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain first; the permission is requested once the user confirms.
				showConfirmDialog(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE: {
									// Reads permissionRequestCode when the user confirms, so the
									// code stored above is the one requested.
									ActivityCompat.requestPermissions(Audio517807.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								}
								case Dialog.BUTTON_NEGATIVE: {
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
								default: {
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Callers pass one of the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId = com.garmezo.BTS.TopSongmp3.FakeLove.R.string.ringtone;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = com.garmezo.BTS.TopSongmp3.FakeLove.R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = com.garmezo.BTS.TopSongmp3.FakeLove.R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = com.garmezo.BTS.TopSongmp3.FakeLove.R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(stringId);
	}

	/**
	 * Checks in order: external storage mounted, a list, a valid item, not a live stream, and
	 * telephony for ringtones only. When all pass, SetRingtoneService receives the item, the
	 * list's folder and the sound type; each failed check shows its own toast.
	 */
	private void setTrackAsSound(int track, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A bodyColor of -1 takes the primary color of the toolbar theme, keeping the previous value
	 * when the theme attribute is 0; any other value is used as it is. inactiveColor is the
	 * theme's secondary color for that active color, or the active color itself without a theme.
	 */
	private void applyToolbarColor(int bodyColor) {
		if (bodyColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = bodyColor;
		}
		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttrResourceId(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		// Playback controls, title and times use the active color; shuffle and repeat start
		// inactive, and their update methods recolor them by mode.
		ImageView play = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView previous = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.prev);
		if (previous != null) {
			previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady. For
	 * example, when onCreate finds the manager expanding, it calls this before
	 * onCreateOptionsMenu, and the spinner appears once the menu is inflated.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = refreshMenuItem == null;
	}

	/**
	 * Also clears the remembered request, so a menu inflated later shows no spinner.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is set even when the view is missing, so the text is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * With a stream result other than ResolvedTrack.empty(), compared by reference, the title gets
	 * the song title after a blank line and the status text gets five lines: online or offline,
	 * current and unique listeners, peak, maximum and bitrate. For example, item "Radio" with song
	 * "Tune" gives "Radio", two line separators, then "Tune". Artist, album and year are cleared,
	 * so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, ResolvedTrack info) {
		String shoutcast;
		if (info != null && info != ResolvedTrack.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ?
					com.garmezo.BTS.TopSongmp3.FakeLove.R.string.metadata_status_online :
					com.garmezo.BTS.TopSongmp3.FakeLove.R.string.metadata_status_offline) + separator
				+ getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + separator
				+ getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.metadata_peak_listeners,
					info.peakListeners) + separator
				+ getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.metadata_max_listeners,
					info.maxListeners) + separator
				+ getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.metadata_bitrate,
					info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Drops the reference to the loader without cancelling it.
	 */
	void clearTrackInfoRequest() {
		pendingTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * Clears the pending request at once, then on the handler's thread removes the progress
	 * dialog, fills the info fields, resets the scroll and shows the info dialog, in that order so
	 * the new dialog starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Joins a newly adopted list with the service. If the service holds no list, the new one is
	 * simply handed over. If it holds this same playlist, the new list takes the service's current
	 * track and playback state before being handed over. If it plays a different playlist, nothing
	 * changes.
	 */
	private void mergePlaylistState(Playlist tracks) {
		if (audioService != null && tracks != null) {
			Playlist playerList = audioService.getPlaylist();
			if (playerList != null) {
				Playlist.ensureInitialized();
				if (!playerList.isIdentical(playlist)) {
					if (!playerList.isSameAs(tracks)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item and then by uri. For example, if the service's index is 3 but its
					// current item sits at 5 in the new list, the new list's index becomes 5; an
					// index that fails isValidIndex is not applied.
					int index = playerList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playerList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = tracks.indexOf(current);
							if (index == -1) {
								index = tracks.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (tracks.isValidIndex(index)) {
						tracks.setCurrentIndex(index);
					}
				}
				tracks.playbackState = audioService.getState();
			}
			audioService.setPlaylist(tracks);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * On connect the cache file is selected, the old cache file is merged into it, and a
	 * reconciliation run starts against the current list.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
        	cacheService = (AudioCacheService)((AudioBinder)iBinder).service.get();
        	cacheBound = true;
            cacheService.selectCache(FILENAME_CACHE);
            cacheService.mergeCacheFile(FILENAME_OLD_CACHE);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
			metadataLoader = null;
        }
    };

	/**
	 * Starts a fresh CacheSyncTask, cancelling one that is still running.
	 */
	void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// activity is set before execute because doInBackground reads the list and both services
		// through it.
		cacheTask.activity = this;
		cacheTask.execute();
	}

    /**
     * maxAgeMillis is the maximum age of the saved file in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with a broadcast: PLAYLIST_LOADED adopts the saved list, and
		// PLAYLIST_NOT_LOADED makes the receiver expand the resources instead.
		Intent message = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.action.LOAD", null, this, Audio517807_PlaylistManager.class);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(message);
    }

    private void savePlaylist() {
		Intent message = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.action.SAVE", null, this, Audio517807_PlaylistManager.class);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    	// The list itself goes through the manager's static holder, since the intent carries only
    	// the file name.
    	Audio517807_PlaylistManager.setCurrentPlaylist(playlist);
		startService(message);
    }

    /**
     * Starts a rebuild of the list from the resource arrays. A list built only from this
     * activity's name, load mode and modes goes to the manager first, the manager is asked to save
     * after expanding, and the PLAYLIST_EXPANDED receiver adopts whatever getCurrentPlaylist then
     * returns. The spinner shows until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
		Intent message = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio517807_PlaylistManager.class);

		// Hand the playlist settings to the manager before it expands the resources
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio517807/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist tracks = builder.build();
		Audio517807_PlaylistManager.setCurrentPlaylist(tracks);

		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID", com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_files);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID", com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_titles);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_descriptions);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.garmezo.BTS.TopSongmp3.FakeLove.R.array.Audio517807_track_types);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		message.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(message);

		showRefreshMenu();
    }

	/**
	 * Attaches an adapter on first use and swaps the list into it afterwards, then scrolls to the
	 * saved row. If the service is already bound it also carries out a pending autoplay; otherwise
	 * onServiceConnected does, so whichever runs with both the list and the service present starts
	 * the track.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new TrackListAdapter(this, this, this, playlist, com.garmezo.BTS.TopSongmp3.FakeLove.R.layout.audio_list_row_audio517807));
		} else {
			TrackListAdapter tracks = (TrackListAdapter)recyclerView.getAdapter();
			if (tracks != null) {
				tracks.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Same rule as in onServiceConnected: play only when the service is stopped, or
				// paused on another playlist; the request is consumed either way.
				if (autoPlayTrack >= 0) {
					boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playingSamePlaylist) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						audioService.isPaused() && !playingSamePlaylist) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}

			}
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable in the active color; SEQUENTIAL and any other
	 * mode reset the shuffle drawable and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffle.setImageDrawable(getResources().getDrawable(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Shuffling the local list first matters. When the service holds the same object, sharesOrder
	 * is then true, and the list is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The mode is written to the service's list too, so both lists carry the same mode.
		Playlist playerList = null;
		if (audioService != null) {
			playerList = audioService.getPlaylist();
		}
		if (playerList != null) {
			playerList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerList.sharesOrder(playlist)) {
					playerList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// The mode is stored in the getPrefs file, where getEffectiveShuffleMode reads it first.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK has its own drawable; ALL_TRACKS reuses the plain repeat drawable and differs from
	 * OFF only by the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, com.garmezo.BTS.TopSongmp3.FakeLove.R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeat.setImageDrawable(getResources().getDrawable(com.garmezo.BTS.TopSongmp3.FakeLove.R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the local list through its field; the
	 * stored preference keeps the choice across restarts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * A named preference file, separate from the activity's own file used by saveListPosition.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.garmezo.BTS.TopSongmp3.FakeLove.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. loadSavedRepeatMode supplies OFF when the key is missing, so the list
	 * and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getEffectiveRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(
				prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(
				prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Without a bound service holding this list, shows the idle state: a disabled bar at 0, the
	 * play button, 0:00 times, the no_track title and a steady time label. Otherwise it enables
	 * the bar and, once the service is prepared, sets its range, position and times, and starts
	 * the one second updater while playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view was found yet or
					// the title is unset or no_track, so an error text shown by the ERROR
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position; the bar and label then show 0.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(com.garmezo.BTS.TopSongmp3.FakeLove.TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? com.garmezo.BTS.TopSongmp3.FakeLove.TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act: the service seeks only while it holds this list, and the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
				    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(com.garmezo.BTS.TopSongmp3.FakeLove.TimeFormatter.format(progress));
                        }
				    }

				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {
				    }

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {
				    }
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service holds this list; otherwise
	 * the play button shows. Exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean isPlaying = false;
		if (playing && isCurrentPlaylistPlaying()) {
			isPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stopping also shows the time view, which a blink tick may have left hidden; nothing happens
	 * while currentTimeView has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.garmezo.BTS.TopSongmp3.FakeLove.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local current index, then, if the adapter has an item at that position and the
	 * service is bound, hands the list to the service and sends a play intent with the position.
	 * Without an adapter item or a service, only the index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter tracks = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = tracks != null ? tracks.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing trackTitleView lets the next refreshPlaybackUi take the new title from the
			// service. If the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected refreshes the controls.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

    /**
     * Reposts itself every second while the service is playing, and stops once playback stops or
     * the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(com.garmezo.BTS.TopSongmp3.FakeLove.TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache records with the files on disk and with playback, off the main thread. A
	 * downloaded flag without a readable file is cleared; a DOWNLOADED state without the flag gets
	 * the flag if the file exists, or returns to NONE. With the audio service bound it also
	 * re-queues QUEUED items, stops stale PLAYING or STREAMING states and marks the current track.
	 * The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio517807 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Check that every cache item state matches an actual file; reset the state where it doesn't.
			boolean repaired = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean canReadCache = NetworkUtil.canReadCache();
				boolean canDownload = NetworkUtil.canDownload();
				if (activity.audioService != null) {
					boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, selectedItem is AudioItem.empty();
					// selectedTrack only matters together with playingSamePlaylist.
					AudioItem selectedItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							boolean selectedTrack = item.matches(selectedItem);
							if (activity.cacheService.hasCacheEntry(cacheKey)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
								if (cacheItem.downloaded) {
									// An entry counts as available only when the cache can be
									// read and its cached file exists. Otherwise the
									// downloaded flag is cleared.
									boolean available = canReadCache;
									if (available) {
										available = activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (!available) {
										activity.cacheService.setItemFlag(cacheKey, false);
										repaired = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = canReadCache;
									if (available) {
										available = activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (available) {
										activity.cacheService.setItemFlag(cacheKey, true);
									} else {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									repaired = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when NetworkUtil allows downloads
								// and the track is cacheable and not live.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state on any track other than the
									// service's current track of this list is stale and set to
									// STOPPED.
									if (!playingSamePlaylist || !selectedTrack) {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
										repaired = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused; a stopped service changes
							// nothing here.
							if (playingSamePlaylist && selectedTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
									}
									repaired = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
									repaired = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; queue and playback
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							if (activity.cacheService.hasCacheEntry(cacheKey)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
								if (cacheItem.downloaded) {
									boolean available = canReadCache;
									if (available) {
										available = activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (!available) {
										activity.cacheService.setItemFlag(cacheKey, false);
										repaired = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = canReadCache;
									if (available) {
										available = activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									}
									if (available) {
										activity.cacheService.setItemFlag(cacheKey, true);
									} else {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									repaired = true;
								}
							}
						}
					}
				}
			}
			return repaired;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The rows are redrawn only when the run finished uncancelled and changed something.
			if (!isCancelled() && (boolean)result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change only redraws the rows; a sync would set statuses and loop.
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // LOADED, DOWNLOADED and DELETED rerun the full reconciliation, cancelling one
                // still in progress.
                startCacheSync();
            }
        }
    }

	/**
	 * Updates the controls from service broadcasts, ignoring all of them while the service is
	 * unbound or holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and a zeroed time at once, before any
					// position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and clears the title, unless it already reads
					// no_track.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
				}

				// Each state change handled here redraws the rows so every row's state display
				// follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(com.garmezo.BTS.TopSongmp3.FakeLove.TimeFormatter.format(progress));
				}
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A real text that arrives while the service is
				// stopped and a title other than no_track is shown becomes empty instead; for
				// example, a text that arrives after Stopped leaves the title blank.
				String nowPlaying = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_track);
				} else {
					// Clear the text while playback is stopped and a title is still shown
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(com.garmezo.BTS.TopSongmp3.FakeLove.R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR".equals(action)) {
				// An error text replaces the title and stays until a state change or refresh sets
				// another.
				String errorMessage = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Adopts lists from the playlist manager. LOADED and EXPANDED replace the local list with the
	 * manager's, apply the effective modes, merge it with the service and refresh the list and
	 * icons, and LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion,
	 * and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: a service with no list, or one holding the
				// same playlist as the old local list, receives the new one below.
				boolean playingSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist tracks = Audio517807_PlaylistManager.getCurrentPlaylist();
				if (tracks != null) {
					playlist = tracks;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState(playlist);
					refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
					// The adopted list is saved back through savePlaylist.
					savePlaylist();
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							// Blink the elapsed time while playback is paused
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSamePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist tracks = Audio517807_PlaylistManager.getCurrentPlaylist();
				if (tracks != null) {
					playlist = tracks;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState(playlist);
					refreshTrackList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
					// No save is started here, because expandPlaylist already asked the manager to
					// save after expanding.
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden even when getCurrentPlaylist returned null.
				hideRefreshMenu();
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; other statuses change nothing.
				String statusName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// Hide the progress indicator if the playlist manager can't get the playlist
							hideRefreshMenu();
							break;
					}
				}
			}
        }
    }
}
