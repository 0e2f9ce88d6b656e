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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.garmezo.BTS.TopSongmp3.FakeLove.AudioService.PlaybackState;
import com.garmezo.BTS.TopSongmp3.FakeLove.Playlist.AdvanceType;
import com.garmezo.BTS.TopSongmp3.FakeLove.Playlist.LoadMode;
import com.garmezo.BTS.TopSongmp3.FakeLove.Playlist.PlaylistBuilder;
import com.garmezo.BTS.TopSongmp3.FakeLove.Playlist.RepeatMode;
import com.garmezo.BTS.TopSongmp3.FakeLove.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio502712 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

	/**
	 * Set in onCreate before anything else touches it; the receivers, playTrack and
	 * updatePlaybackUi call getAdapter() on it without a null check, and playTrack and
	 * onServiceConnected cast that adapter to TrackListAdapter, which refreshAdapter is the only
	 * place to install.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Its first fully visible row is stored under "listIndex" by saveListPosition and scrolled
	 * back to by restoreListPosition every time refreshAdapter runs.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * -1 until onCreate replaces it with AppInfo's default id.
	 */
	int appNameResId = -1;

	private static boolean enabled = true;

	/**
	 * Registered in onStart for the five PlaylistManager broadcasts. LOADED and EXPANDED both take
	 * the manager's current playlist, stamp it with the stored repeat and shuffle modes and push
	 * it to the service; LOADED also saves it and redraws the control bar, EXPANDED also stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the service's list is
				// compared with the list this activity showed until now; true when the service has
				// no list yet or is playing this one, and only then does the service get the
				// loaded list below.
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The loaded list may carry modes of its own; they are overwritten with these
				// preference-backed values so the user's last shuffle and repeat choice always
				// wins.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist respondingPlaylist = Audio502712_PlaylistManager.getCurrentPlaylist();
				if (respondingPlaylist != null) {
					playlist = respondingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and playback state over into the new
					// list object before the adapter is pointed at it, so the highlighted row does
					// not jump.
					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the just-loaded list straight back through the manager, so the saved
					// file now holds the preference-stamped modes.
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();

					// A paused service sends no new state broadcast here, so the blinking
					// current-time display has to be restarted by hand once the list is known to
					// match.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list came back, so the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner that EXPANDED or ERROR later
				// stops.
				expandPlaylist();

			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist respondingPlaylist = Audio502712_PlaylistManager.getCurrentPlaylist();
				if (respondingPlaylist != null) {
					playlist = respondingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Sits outside the null check, so the spinner stops on every EXPANDED broadcast
				// even when the manager holds no playlist.
				stopRefreshAnimation();
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
				// needs handling here, because only expandPlaylist starts the spinner.
				String statusName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for LOADED, DOWNLOADED, DELETED and STATUS_CHANGE from the cache
	 * service; every action other than STATUS_CHANGE starts a fresh CacheSyncTask pass over the
	 * list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STATUS_CHANGE only redraws: CacheSyncTask itself raises it, so a sync here would loop.
			if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// startCacheSync cancels any pass still running, so at most one CacheSyncTask is
				// live per activity.
				startCacheSync();
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service's playlist isSameAs this activity's, so
	 * playback started from another list never moves this control bar, seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.STATE");
					// The service must send a STATE extra holding a PlaybackState constant name;
					// valueOf throws on null or an unknown name.
					switch (PlaybackState.valueOf(stateName)) {
					// A new track is starting: its text replaces the title, the pause button shows
					// early, and seek bar and current time go back to zero before the first
					// POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The blinker toggles the current-time view on each tick until stopBlinking
					// makes it visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop nulls the cached seekBar, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already reads no_track, so an
						// explicit "no track" message survives.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows draw per-track state, so every state change redraws the whole list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The value goes straight into the seek bar, whose max updatePlaybackUi
						// sets from getDuration, so positions arrive in the same units as the
						// duration.
						int position = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text that arrives while the service
					// is stopped is shown as blank, unless the title currently reads no_track, in
					// which case the new text replaces it.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR".equals(action)) {
					// An error message simply replaces the track title; nothing else in the
					// control bar changes.
					String errorMessage = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	/**
	 * Background pass over the playlist that brings each cache entry in line with files on disk
	 * and with the service's current track, returning a Boolean that says whether any entry
	 * changed. owner must be set before execute, which startCacheSync does; the loop reads owner's
	 * fields from the worker thread and stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio502712 owner;

		@Override
		protected final Object doInBackground(Object args[]) {
			// Stays false when there is no playlist or no bound cache service, so onPostExecute
			// then redraws nothing.
			boolean listChanged = false;
			if (owner.playlist == null || owner.audioCacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.audioCacheService;
				}
			} else {
				// When cache reading is not allowed, every downloaded entry counts as having no
				// file, so the checks below clear its downloaded flag or reset it to NONE.
				boolean allowCaching = NetworkUtil.canReadCache();
				boolean allowDownloading = NetworkUtil.canDownload();
				if (owner.audioService != null) {
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// the status changes below also require isPlayingList, so no row of this list
					// is marked as playing.
					boolean isPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int listLength = owner.playlist.size();
					// Bounded by the size read once before the loop; onStop and startCacheSync
					// cancel the task, which ends the loop at the next item.
					for (int i = 0; i < listLength && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// Example: an entry flagged downloaded whose cache file was
								// deleted gets its flag cleared and the list is marked changed; an
								// entry whose file is still there is left alone.
								if (cacheItem.downloaded) {
									boolean cacheFileExists = false;
									if (allowCaching) {
										if ((owner.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
											cacheFileExists = true;
										}
									}
									if (!cacheFileExists) {
										owner.audioCacheService.setItemFlag(uri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = false;
									if (allowCaching) {
										if ((owner.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
											cacheFileExists = true;
										}
									}
									if (cacheFileExists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are handed back to the download queue only while
								// downloading is allowed, and never for items that are not
								// cacheable or are live streams.
								if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingList || !isCurrentItem) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
							// Runs whether or not the item had a cache entry: the current item of
							// the playing list gets STREAMING or PLAYING while playing, PAUSED
							// while paused, and no change otherwise.
							if (isPlayingList && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										listChanged = true;
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the file checks run; QUEUED entries and
					// playing/paused markers are left as they are.
					int listLength = owner.playlist.size();
					for (int i = 0; i < listLength && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = false;
									if (allowCaching) {
										if ((owner.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
											cacheFileExists = true;
										}
									}
									if (!cacheFileExists) {
										owner.audioCacheService.setItemFlag(uri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = false;
									if (allowCaching) {
										if ((owner.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
											cacheFileExists = true;
										}
									}
									if (cacheFileExists) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			// Boxed as Boolean because the task uses raw AsyncTask types; onPostExecute unboxes
			// it.
			return listChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean listChanged = (Boolean) result;
			// A cancelled pass never redraws, and the recyclerView check covers an owner whose
			// views are gone.
			if (!isCancelled() && listChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The trackInfo* fields hold the text for the info dialog (id 2). They are written by
	 * showTrackInfo or the metadata callbacks, read in onPrepareDialog, and saved and restored
	 * across recreation so the dialog can be refilled.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; captured in onSaveInstanceState only while
	 * the dialog shows, and reapplied by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info the progress dialog (id 3) is fetching; while non-null it is saved as
	 * "GettingTrackInfo", and onCreate treats its presence as a pending info request.
	 */
	AudioItem pendingItem;
	/**
	 * The running info-fetch task; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	PendingLoader pendingTask;
	/**
	 * Uri of a stream whose lookup is not repeated: isNewHtml returns false for it, so
	 * onPrepareDialog shows title-only info instead of starting a StreamInfoTask. volatile makes a
	 * write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Mirror of the last text given to setTrackTitle, kept even when the title view is missing;
	 * several handlers compare it with the no_track string before overwriting the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Holds bindService's result, so onStop unbinds the cache connection only after a bind that
	 * actually succeeded.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * True when the resource arrays need expanding by the playlist manager; then the list arrives
	 * asynchronously, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; consumed once by
	 * refreshAdapter or onServiceConnected, whichever first sees both a playlist and a bound
	 * service.
	 */
	private boolean autoPlayOnStart;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean retainingInstance;
	/**
	 * pendingRequestCode and pendingIndex remember the sound type (1 to 3) and track index across
	 * the settings and storage permission prompts; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingIndex;
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerMode;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spin request made before the refresh menu item existed; onCreateOptionsMenu starts
	 * the spinner when it sees it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Keeps the refresh item in the options menu; only set for expandable playlists, since only
	 * they can be re-expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * The list this activity shows; onServiceConnected may swap it for the service's own object
	 * when both are the same playlist, so index and state changes by the service appear here
	 * directly.
	 */
	private Playlist playlist;
	private Toast toast;
	/**
	 * activeColor and inactiveColor tint the control bar; applyToolbarColors replaces these
	 * constructor values from the theme or the toolbar palette.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * bindRequested is set when bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set and clears both, and onStart only binds when
	 * neither is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel both clear it,
	 * and it is saved so onCreate knows the dialog was up.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The show* flags are all true from the constructor; they decide which context-menu entries
	 * and share action appear and whether the matching selections are acted on.
	 */
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareActionBar;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Phase of the blink: each tick shows the current-time view when true, hides it when false,
	 * then flips it.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
	 * and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * Track index to auto-play from the "AutoPlayTrack" launch extra, -1 for none; takes priority
	 * over autoPlayOnStart and is reset to -1 once handled.
	 */
	private int autoPlayTrack;

	/**
	 * Instance field initializers such as progressUpdater, blinker and both ServiceConnections run
	 * before this body even though they are declared further down.
	 */
	public Audio502712() {
		pendingRequestCode = -1;
		pendingIndex = -1;
		playerMode = PlayerMode.STREAM;
		toast = null;
		activeColor = 0xDFFFFFFF;
		inactiveColor = 0xDFFFFFFF;
		serviceBound = false;
		bindRequested = false;
		showRingtoneOption = true;
		showNotificationOption = true;
		showAlarmOption = true;
		showShareOption = true;
		showShareActionBar = true;
		blinkVisible = false;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
	}

	/**
	 * Example: title "Song", album "A", artist "B" gives "Song (A, B)"; artist "B" alone gives
	 * "Song (B)". A shareable uri is appended after a space. The whole text goes into the
	 * listening_to format; without title and uri the result is empty, so callers share the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String stream = "";
		if (item != null) {
			// With no title, the uri alone becomes the text: no album, artist or year part is
			// added and the remote uri is not appended a second time.
			if (item.title == null || item.title.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					stream = item.uri;
				}
			} else {
				stream = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Year alone gives "Song (Y)", album and year give "Song (A, Y)", and with none of
				// the three no parentheses are added at all.
				if (hasAlbum || hasArtist || hasYear) {
					stream = stream + " (";
					if (hasAlbum) {
						stream = stream + album;
						if (hasArtist) {
							stream = stream + ", " + artist;
						}
						if (hasYear) {
							stream = stream + ", " + year;
						}
					} else {
						if (hasArtist) {
							stream = stream + artist;
							if (hasYear) {
								stream = stream + ", " + year;
							}
						} else {
							if (hasYear) {
								stream = stream + year;
							}
						}
					}
					stream = stream + ")";
				}
				// Remote items get their uri appended after the text, so "Song (B)" becomes "Song
				// (B)" followed by a space and the uri.
				if (item.isRemote()) {
					if (stream.length() > 0) {
						stream = stream + " ";
					}
					stream = stream + item.uri;
				}
			}
		}
		return stream.length() > 0 ? getString(R.string.listening_to, stream) : "";
	}

	/**
	 * soundType 1, 2 and 3 come from context-menu groups and map to setAsSound types 1, 2 and 4.
	 * soundType is also the permission request code that onRequestPermissionsResult switches on. A
	 * result other than PERMISSION_GRANTED means not granted.
	 */
	private void applySoundAfterPermission(int soundType, int trackIndex) {
		// Stored before any prompt, because the dialog listeners and onRequestPermissionsResult
		// read these fields instead of the arguments.
		pendingRequestCode = soundType;
		pendingIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the request waits behind a confirm dialog;
			// otherwise the system prompt is requested at once with soundType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// Any other button drops
								// the pending request.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio502712.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									return;
								default:
									pendingRequestCode = -1;
									pendingIndex = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			switch (soundType) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved Audio502712_playlist.json, passing how old the saved copy
	 * may be; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: onCreate
	 * passes DateUtils.DAY_IN_MILLIS normally and 0 while track info is pending, onRestart passes
	 * DAY_IN_MILLIS.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.action.LOAD", null, this,
				Audio502712_PlaylistManager.class);
		loadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio502712_playlist.json");
		loadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Clears the pending fetch right away, then posts the rest to handler so the progress dialog
	 * (id 3) is removed, the trackInfo fields are filled and the info dialog (id 2) is shown on
	 * the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					// A null or empty ResolvedTrack gives just the item's title and an empty
					// stream section, which onPrepareDialog then hides.
					if (track == null || track == ResolvedTrack.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");

						// With a song title the dialog heading becomes the item title, a blank
						// line, then the song title, joined with the system line separator.
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcastInfoBuilder = new StringBuilder();
						// Any non-zero status counts as online; the remaining lines show current
						// and unique listeners, peak, max and bitrate, one per line with no
						// separator after the last.
						shoutcastInfoBuilder.append(getString((track.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)).append(newLine);
						shoutcastInfoBuilder.append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)).append(newLine);
						shoutcastInfoBuilder.append(getString(R.string.metadata_peak_listeners, track.peakListeners)).append(newLine);
						shoutcastInfoBuilder.append(getString(R.string.metadata_max_listeners, track.maxListeners)).append(newLine);
						shoutcastInfoBuilder.append(getString(R.string.metadata_bitrate, track.bitrate));

						trackInfoShoutcast = shoutcastInfoBuilder.toString();
					}
					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those three sections for live streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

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
	 * SHUFFLE only re-tints whatever drawable is present, while every other mode resets the
	 * drawable to the plain shuffle icon and applies the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reorders the local list first, then sets the service's list to the same mode, persists the
	 * mode under "PLAYLIST_MODE" with a synchronous commit, and toasts only when a message is
	 * given, which the options menu never does.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service list first tries to copy the local list's fresh order; it shuffles
				// on its own only when adoptShuffleOrder returns false or there is no local list.
				boolean shuffleServiceList = playlist != null ? !servicePlaylist.adoptShuffleOrder(playlist) : true;
				if (shuffleServiceList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS, OFF and any other value use the plain
	 * repeat icon, with the active tint only for ALL_TRACKS.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the new mode through its setter, the local list through its field, and
	 * "REPEAT_MODE" stores it with a synchronous commit; works even when neither list exists yet.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds an empty playlist with the same name and stored modes that onCreate uses for the
	 * resource path, installs it as the manager's current playlist, then asks the manager to fill
	 * it from the four resource arrays and save it to Audio502712_playlist.json. The reply arrives
	 * as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio502712_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio502712/playlist_3";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist startPlaylist = builder.build();
		// Set before startService, because the manager service only runs after this call returns
		// and must already find the start playlist.
		Audio502712_PlaylistManager.setCurrentPlaylist(startPlaylist);
		expandIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502712_track_files);
		expandIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502712_track_titles);
		expandIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502712_track_descriptions);
		expandIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502712_track_types);
		expandIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio502712_playlist.json");
		expandIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Spins until PlaylistManagerReceiver sees EXPANDED or ERROR_EXPANDING, or onStop
		// collapses it.
		startRefreshAnimation();
	}

	/**
	 * Creates the TrackListAdapter on first use and otherwise only swaps its playlist, restores
	 * the saved scroll position, and then consumes any pending auto-play. Auto-play only starts
	 * when the service is stopped, or paused on a different playlist, so it never interrupts
	 * playback already under way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			TrackListAdapter newAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio502712);
			recyclerView.setAdapter(newAdapter);
		} else {
			TrackListAdapter existingAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (existingAdapter != null) {
				existingAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Example: launched with AutoPlayTrack 3 while the service is stopped plays track 3
			// and resets autoPlayTrack to -1; the same launch while the service plays another list
			// resets it without playing.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing pending, so autoPlayOnStart is left as it is; when the service is not
				// yet bound nothing is consumed and onServiceConnected handles it instead.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A fixed file name, unlike getPreferences, which is per activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.garmezo.BTS.TopSongmp3.FakeLove.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws for a stored name that is not a
	 * RepeatMode constant.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * loadRepeatMode yields a value whenever getPrefs returns a preferences object, so the
	 * playlist and service fallbacks here are only reached when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, comes first,
	 * and the playlist, the service and finally SEQUENTIAL follow only when getPrefs returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads the per-activity preferences from getPreferences, a different file from getPrefs; 0 is
	 * used when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0
			// so restoreListPosition always gets a valid start.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Playback state and current index are written next to the scroll
						// position, but only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise the service list must satisfy isSameAs with the
	 * local one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = true;
		if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
			isPlaying = false;
		}
		return isPlaying;
	}


	/**
	 * Writing system settings needs a user grant from API 23 on; on older releases this always
	 * answers true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}


	/**
	 * If the refresh item exists its action view is expanded at once; otherwise refreshSpinning
	 * records the request and onCreateOptionsMenu starts the spin once the item is created.
	 */
	private void startRefreshAnimation() {
		boolean spinWhenMenuReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spinWhenMenuReady = false;
		}
		refreshSpinning = spinWhenMenuReady;
	}

	/**
	 * Redraws the control bar from the service: an idle layout when nothing of this list is
	 * playing, otherwise the duration, position and title. It also starts the one-second progress
	 * loop while playing, and installs the seek listener each time it runs.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call, because onStop nulls the cached seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The idle layout is drawn both with no service and when the service plays a different
			// list.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when none is shown yet or it reads
				// no_track, so error messages and other set text stay in place.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String buffer = "0:00";
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position yet, which shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					buffer = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(buffer);

				buffer = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					buffer = TimeFormatter.format(duration);
				}
				setTotalTimeText(buffer);
				// Only a playing service starts the progress loop; progressUpdater then keeps
				// rescheduling itself while playback continues.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser keeps progress changes made in code from seeking back, and the seek
					// is only sent when this list is the one playing, though the time text follows
					// the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekbar) {
				}

				public void onStopTrackingTouch(SeekBar seekbar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Makes this activity's list the manager's current one before starting the SAVE action, so the
	 * manager writes this object to Audio502712_playlist.json.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.action.SAVE", null, this,
				Audio502712_PlaylistManager.class);
		saveIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", "Audio502712_playlist.json");
		Audio502712_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the very object being shown, no index search is
				// needed; when it holds a list that is not isSameAs the new one, the method
				// returns without handing anything over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's own index is kept only while it still points at the item
					// the service reports as current; otherwise the item is looked up in the new
					// list.
					int newListIndex = servicePlaylist.getCurrentIndex();
					if (newListIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(newListIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Looked up first by item equality, then by uri. Example: the service
							// plays a track at index 5 of the old list and the new list has that
							// uri at index 2, so index 2 becomes current; -1 or any invalid index
							// leaves the new list's index unchanged.
							newListIndex = newPlaylist.indexOf(currentItem);
							if (newListIndex == -1) {
								newListIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newListIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newListIndex)) {
						newPlaylist.setCurrentIndex(newListIndex);
					}
				}
				// Runs whenever the service has a list, so the new list also takes the service's
				// current playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * A single Toast is reused, so quick repeated messages replace its text instead of queueing.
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
	 * A palette colour of -1 means none, so the toolbar theme's primary colour is used; if the
	 * theme attribute is missing too, activeColor keeps its earlier value. inactiveColor is
	 * derived from activeColor through the toolbar theme's secondary colour.
	 */
	private void applyToolbarColors(int paletteColor) {
		if (paletteColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = toolbarThemeColor;
			}
		} else {
			activeColor = paletteColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat always get the inactive tint here whatever their mode;
		// updateShuffleIcon and updateRepeatIcon reapply the active tint afterwards.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to okListener, which tells them apart by which: callers proceed only on
		// BUTTON_POSITIVE, so cancel lands in their default case. Back or a tap outside reaches
		// cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	// The pause button is shown only while this playlist is the one playing.
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		// The play and pause buttons are looked up lazily, so this also works before onCreate has
		// cached them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a TelephonyManager the device is assumed to have
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and telephony for a ringtone (type 1). The actual work goes to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {

		// Checks run in a fixed order and each failure toasts and stops: no mounted storage, no
		// playlist, no item at the index, live stream, then ringtone without telephony.
		if (isStorageMounted()) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem item;
				if (currentPlaylist.isValidIndex(trackIndex)) {
					item = currentPlaylist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service gets the item, the playlist folder and the RingtoneManager type;
					// its outcome comes back as a RINGTONE_SET or ERROR broadcast.
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					setIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String soundTypeName = getSoundTypeName(type);
		String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local list to the index, looks the item up through the adapter and, only when both
	 * the item and a bound service exist, sends it the playlist and a play action with
	 * TRACK_INDEX. An invalid index or a missing adapter leaves only the index change.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				// Auto-resume is switched off and resumePosition reset to 0 so the chosen track
				// starts from its beginning.
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// The service is started before it is bound.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			// setAsSound only ever receives TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so any
			// other value throws here.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Acts only once currentTimeView has been looked up. It restores visibility
	 * because the blinker may have left the view invisible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons with no_track
	 * still see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * False for a null uri as well, so such a live stream skips the lookup and shows title-only
	 * info.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult checks again and continues into applySoundAfterPermission,
	 * which then asks for storage access. Cancel and back drop the pending request.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingRequestCode = soundType;
		pendingIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.garmezo.BTS.TopSongmp3.FakeLove"));
							startActivityForResult(settingsIntent, 50);
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Negative indexes such as RecyclerView.NO_POSITION are ignored; a valid one is played and
	 * logged.
	 */
	@Override
	public void onTrackClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}
		playTrack(listIndex);
		Analytics.logEvent("Audio", "Play", "Audio502712");
	}

	/**
	 * Each entry's group id names the action and its item id carries the list index, which
	 * onContextItemSelected reads back. An invalid index adds neither a header nor any entries.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		boolean addHeader = false;
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null && currentPlaylist.isValidIndex(listIndex)) {
			AudioItem item = currentPlaylist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info dialog and is offered only when the row's item
				// exists.
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
				addHeader = true;
			}
			if (!addHeader) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and telephony, matching setAsSound's refusal
			// to set a ringtone without it.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
			// Download entries (groups 11, 12, 13 and 19) appear only for cacheable items that are
			// not live streams.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
			}
			// Play, pause, stop and restart are always offered; pause and stop only act when this
			// row is the service's current track.
			menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
			menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
			menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
			menu.add(18, listIndex, 0, R.string.audio_context_menu_restart);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen. The result code is not consulted;
		// the permission is checked again directly and a pending request either resumes or is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					applySoundAfterPermission(pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local list and its current index to the service; prev and next go to the
	 * service when this list is playing and otherwise only move the local selection and redraw.
	 * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		int id;
		if (v != null) {
			id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist index 0 is sent; PLAYER_TYPE 0 matches the START intent
					// bound in onStart.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.logEvent("Audio", "Play", "Audio502712");
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
					return;
				}
			} else if (id == R.id.prev) {
				// Playing through the service only when it plays this list keeps these buttons
				// from skipping tracks in another list.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
					return;
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
					return;
				} else if (playlist != null) {
					playlist.advance(AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click always ends in one of
				// the two modes.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				return;
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list index set in onCreateTrackContextMenu; -1 is passed to the
		// superclass untouched.
		int itemId = item.getItemId();
		if (itemId != -1) {
			Intent intent;
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
				case 1:
					if (showRingtoneOption) {
						// Sound entries need the write-settings grant first;
						// applySoundAfterPermission then checks storage permission before
						// setAsSound runs.
						if (canWriteSettings()) {
							applySoundAfterPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							applySoundAfterPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							applySoundAfterPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (showShareOption) {
						String shareText;
						intent = null;
						Playlist currentPlaylist = playlist;
						if (currentPlaylist != null) {
							AudioItem selectedItem = currentPlaylist.getItem(itemId);
							if (selectedItem != null) {
								shareText = buildNowPlayingText(selectedItem);
								// An empty now-playing text means the item has neither title nor
								// uri, so the app name is shared instead.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					boolean logPlay = false;
					switch (groupId) {
					case 11:
						Playlist currentPlaylist = playlist;
						if (currentPlaylist != null) {
							AudioItem selectedItem = currentPlaylist.getItem(itemId);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
								// Separate UniqueIds request codes keep each PendingIntent
								// distinct. Without FLAG_UPDATE_CURRENT an equal existing PendingIntent would be
								// returned with its old extras.
								int requestId = UniqueIds.next();
								// The play intent is kept inside a PendingIntent for the cache
								// service to fire once the download completes; it carries the
								// index, the playlist id, the manager's action prefix, the title
								// when present and a PendingIntent that loads
								// Audio502712_playlist.json.
								Playlist playingPlaylist = playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
								if (playingPlaylist != null) {
									playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_ID",
											playingPlaylist.id);
								}
								playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_MANAGER_PREFIX",
										Audio502712_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TITLE", title);
								}
								Intent loadIntent = Audio502712_PlaylistManager.createLoadIntent(this,
										"Audio502712_playlist.json");
								playIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, UniqueIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if (playPendingIntent != null) {
									// A bound cache service is called directly; otherwise it is
									// started with a DOWNLOAD action whose AUTOPLAY extras carry
									// the same PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent(
												"com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT",
												playPendingIntent);
										startService(downloadIntent);
									}
									logPlay = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Download without playing: a bound cache service queues the uri, otherwise
					// the service is started with AUTOPLAY false.
					case 12:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
								AudioCacheService service = audioCacheService;
								if (service == null) {
									Intent downloadIntent = new Intent(
											"com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false);
									startService(downloadIntent);
								} else {
									service.enqueueDownload(selectedItem.uri);
								}
							}
						}
						break;
					case 13:
						// Cancelling needs a bound cache service; without one this entry does
						// nothing.
						if (playlist != null && audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.uri);
							}
						}
						break;
					// Group 15 is never added to the menu here but is handled like 14.
					case 14:
					case 15:
						playTrack(itemId);
						logPlay = true;
						break;
					case 16:
						// Pause and stop act only when the service plays this list and this row is
						// its current track; otherwise nothing happens.
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
						break;
					case 18:
						// Restart needs a bound service: on the current track it seeks to 0 and
						// clears the stored progress; on any other track it clears only the stored
						// progress, which needs the cache service.
						if (audioService != null && playlist != null) {
							boolean updateList = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
								audioService.resumePosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
								}
								updateList = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
									updateList = true;
								}
							}
							if (updateList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								AudioCacheService service = audioCacheService;
								if (service == null) {
									intent = new Intent(
											"com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								} else {
									service.deleteFromCache(selectedItem.uri);
								}
							}
						}
						break;
					// Unknown groups go to the superclass and skip the play log.
					default:
						return super.onContextItemSelected(item);
					}
					if (logPlay) {
						Analytics.logEvent("Audio", "Play", "Audio502712");
					}
					break;
				}
			} else {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
			}
			// Every item with an id other than -1 counts as handled, even when its option is
			// switched off.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, decides
	 * auto-play and gets the playlist: by asking the manager when the arrays need expanding, or
	 * built synchronously from the resource arrays otherwise. Colours start from the theme until
	 * onToolbarSwatchReady supplies a palette.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean autoPlay = false;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio502712_activity_title);
		boolean showInfo = false;
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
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
		// The adapter is not set here; refreshAdapter or the playlist broadcasts create it once a
		// playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// Restored before the playlist load starts, so showingTrackInfo and showInfo can decide
		// the load's age limit below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is pushed straight into the view so the control bar does not flash
			// no_track.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean cameFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A track index from the launching intent is played once the service and playlist are
			// ready. Like autoPlay below, it is read on a fresh launch only.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			cameFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a fresh launch not coming from a notification; recreation and
		// notification taps never start playback.
		if (savedInstanceState == null) {
			if (!cameFromNotification) {
				autoPlay = true;
			}
		}
		autoPlayOnStart = autoPlay;
		// When the manager is already loading or expanding, no second request is sent; its result
		// broadcast still reaches the receiver registered in onStart.
		if (!Audio502712_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio502712_track_types, R.array.Audio502712_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The limit is 0 while a track-info dialog is showing or
				// being prepared.
				long maxAgeMilliSecs = ((!showingTrackInfo && !showInfo) ? DateUtils.DAY_IN_MILLIS : 0);
				startPlaylistLoad(maxAgeMilliSecs);

			} else {
				// Non-expandable arrays are turned into the playlist right away, using the same
				// name and stored modes as expandPlaylist.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio502712/playlist_3";
				builder.fromResources(this, R.array.Audio502712_track_files, R.array.Audio502712_track_titles,
						R.array.Audio502712_track_descriptions, R.array.Audio502712_track_types);
				builder.loadMode = LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// The refresh-related flags are recomputed only on a fresh launch; after recreation
			// the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio502712_track_types, R.array.Audio502712_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion already running in the manager.
			if (Audio502712_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys change media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, containerLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the toolbar theme colours.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: id 2 is the info dialog, whose view is kept in trackInfoView for
	 * onPrepareDialog to fill, and id 3 is the indeterminate progress dialog shown while info is
	 * fetched. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				showingTrackInfo = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				showingTrackInfo = false;
			}
		}).create();
		break;
		case 3:
		ProgressDialog progressDialog = new ProgressDialog(this);
		dialog = progressDialog;
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				// Cancelling only cleans up when a task is running; removeDialog makes the next
				// showDialog(3) build a fresh dialog.
				if (pendingTask != null) {
					pendingTask.cancel(true);
					pendingTask = null;
					pendingItem = null;
					removeDialog(3);
				}
			}
		});
		break;
		default:
		dialog = super.onCreateDialog(id);
		break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar with its icon or removed, and the refresh item is
	 * kept only when needRefreshAction is set; a spin requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, containerLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// Scrolls the current track to the top, or toasts when the list has no current index.
		if (itemId == R.id.goto_current_track) {
			int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
			if (currentIndex >= 0) {
				layoutManager.scrollToPositionWithOffset(currentIndex, 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshAdapter can restore it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio502712");
		} else if (itemId == R.id.repeat_mode_off) {
			// The repeat options count as handled only when a playlist exists; otherwise the
			// superclass receives them unchanged.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			// The shuffle options set the mode and then still fall through to the superclass,
			// since handled is false.
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.share) {
			String sharingText = "";
			// Share text prefers the service's now-playing text plus a shareable uri, then the
			// local current item, then the app name.
			if (audioService == null || !audioService.isPrepared()) {
				if (playlist == null || playlist.getCurrentIndex() == -1) {
					sharingText = "";
				} else {
					sharingText = buildNowPlayingText(playlist.getCurrentItem());
				}
			} else {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sharingText.length() > 0) {
						sharingText = sharingText + " ";
					}
					sharingText = sharingText + currentItem.uri;
				}
			}
			if (sharingText.length() == 0) {
				sharingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
			startActivity(shareIntent);
		} else if (itemId == R.id.stop) {
			// Stop works whether or not this list is the one playing.
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else {
			handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position and current track across recreation.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills in its fields and hides any section whose text is empty. Dialog 3 starts the
	 * fetch: a stream lookup for live streams, asset metadata for assets, and artwork otherwise.
	 * A stream lookup ends in showTrackInfo, the other two in Audio502712$17.onMetadata.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filling is skipped unless showingTrackInfo is set and the view was inflated; every
			// path for id 2 returns, so the fetch code for id 3 never runs for it.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title.setText(getString(R.string.track_has_no_title));
					} else {
						title.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
					return;
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the saved scroll offset is applied after the dialog has
							// laid out its content.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					} else {
						return;
					}
				}
			} else {
				return;
			}
		}
		if (id != 3) {
			return;
		} else {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams are looked up only when their uri differs from lastBadHtml;
					// otherwise title-only info is shown at once.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio502712$16(this, item));
						pendingTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, ResolvedTrack.empty());
					return;
				} else {
					pendingItem = item;
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(new Audio502712$17(this, item));
						pendingTask = task;
						try {
							String uri = item.uri;
							// After recreation the list may still be loading.
							String path = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder when there is one.
							// Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3", while
							// a null or empty folder opens "t1.mp3".
							if (!(path == null || "".equals(path))) {
								uri = path + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio502712$18(this, item));
							}
							return;
						}

					}
					// Neither live stream nor asset: the artwork task reads the item's uri and
					// reports through the same Audio502712$17 callback as assets.
					FileArtworkTask task = new FileArtworkTask(new Audio502712$17(this, item));
					pendingTask = task;
					task.execute(item.uri);
					return;
				}

			} else if (handler != null) {
				// No item to fetch; Audio502712$19 is posted instead.
				handler.post(new Audio502712$19(this));
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Marks the submenu entries matching the stored shuffle and repeat modes, so the checked radio
	 * entry follows changes made with the control-bar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int menuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleModeSubMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = repeatModeSubMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Request codes 1 to 3 come from applySoundAfterPermission; an empty result (an
			// interrupted request) or a denial sets nothing.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared after every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable lists: an EXPANDED status triggers a new expansion, a SAVED status reloads
	 * the saved file if it is at most a day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus statusCode = Audio502712_PlaylistManager.readStatus(this);
			if (statusCode == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (statusCode == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the info dialog shows; otherwise no offset is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services, registers the four local receivers once each, and
	 * redraws the control bar at once. audioService is not cleared in onStop, so after a restart
	 * this redraw can use the previous service object until onServiceConnected replaces it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		// bindRequested keeps a second onStart from binding again before the first connection
		// arrives.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.audio.action.START", null, this,
						AudioService.class);
				startIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PLAYER_TYPE", 0);
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// A false result leaves cacheBound false, so onStop will not unbind and a later
			// onStart tries again.
			cacheBound = bindService(new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.STATE_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.POSITION_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.TRACK_CHANGED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.LOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DELETED");
			filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Runs before either connection may have arrived; onServiceConnected redraws again when it
		// does.
		updatePlaybackUi();
	}

	/**
	 * No save while the manager is saving or expanding, since an expand saves on its own.
	 * Unbinding, also of a bind still pending or disconnected, clears bindRequested so that the
	 * next onStart binds again. The cached views are nulled and looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio502712_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// Cancelling here means its onPostExecute skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds whenever a bind was requested, even if the connection never arrived or was
			// lost.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached views are dropped so the next lookups find the current views; the spinner is
		// collapsed because the manager's reply may now arrive unheard.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		// -1 means the swatch has no primary colour and the control bar background stays as it is;
		// the accent colour goes to applyToolbarColors, where -1 falls back to the theme.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Once a second while the service plays, reads the position into the seek bar and time text;
	 * it reschedules itself only while isPlaying is true, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A -1 position shows 0:00 as the time text while the raw value still goes to
					// the seek bar.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each BlinkTimer tick shows or hides the current-time view according to blinkVisible and then
	 * flips it; stopBlinking leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});

	/**
	 * When the service has no playlist or an empty one, it gets this one. When it holds the same
	 * playlist, this activity adopts the service's object. Auto-play here makes the stopped or
	 * paused check that refreshAdapter makes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service comes out of the AudioBinder's reference; the following checks cover a
			// null result.
			audioService = (AudioService) ((AudioBinder) binder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service gets the blinking time display right away, since no state broadcast
			// will arrive to start it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty list takes this one without auto-resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already holds the same playlist, this activity adopts the
					// service's object and points the adapter at it, so the service's index and
					// state changes show in the rows.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

				}
				// Idle means stopped, or paused on a different list; only then may auto-play start
				// a track.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The shuffle and repeat icons are redrawn from the stored modes after every
			// connection.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only serviceBound is cleared: audioService and bindRequested stay, so onStop still
			// unbinds and onStart does not bind again until then.
			serviceBound = false;
		}
	};

	/**
	 * The previous pass is cancelled first; owner is set before execute because doInBackground
	 * reads everything through it.
	 */
	void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * On connection selects the shared audio_cache.dat, merges this activity's
	 * Audio502712_cache.dat into it and then starts a sync pass, so the rows reflect the merged
	 * cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((AudioBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio502712_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// cacheBound false means onStop will not unbind this connection.
			trackInfoLoader = null;
		}
	};
}
