package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept both in a field and in shared preferences, so static callers can read it without a service
 * instance. Results go out as local broadcasts.
 */
public class Audio482539_PlaylistManager extends IntentService {

	/** Playlist currently in use. */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio482539_PlaylistManager() {
		super("Audio482539_PlaylistManager");
	}

	/** An intent to start loading a playlist. */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.LOAD",
				null, context, Audio482539_PlaylistManager.class);
		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
		// is read. Without this extra the default is one day (86,400,000 ms).
		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Tries to load a playlist from a file, returning null if there
	 * isn't one or the one that's there is too old.
	 *
	 * @param filename
	 *            the name of the file to load.
	 *
	 * @param maxAgeMillis
	 *            the maximum age of the playlist. If a playlist is older than
	 *            this, a null playlist is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (null == this.playlistLoader) {
			return null;
		}
		try {
			// Note the time just before we load the playlist.
			long timeNow = System.currentTimeMillis();

			// Open the file; its timestamp is checked below.
			this.playlistLoader.open(this, filename);

			// A cancelled open returns null without changing the status; the caller then reports
			// CANCELLED_LOADING. A failed open throws.
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
				return null;
			}

			// Example: timeNow 100,000, timestamp 40,000 and maxAgeMillis 50,000 give an age of
			// 60,000, which is stale.
			long age = timeNow - playlistLoader.timestamp;

			// A negative age (a timestamp later than now) also counts as stale. With maxAgeMillis
			// at 0 or below, every playlist is accepted.
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else { // The playlist loaded is fresh enough to use.
				playlist = this.playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException fnf) {
			// A missing file is reported only through the status. The playlist stays null and the
			// caller then sends PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.";
	}

	/** Set the playlist currently in use. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist as a file.
	 * 
	 * @param filename
	 *            the name to give the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Checked before SAVING is written, so a request that cannot run never shows SAVING.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError copies the status field into the intent, so ERROR_SAVING has to be
			// set first.
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == this.playlistLoader) {
			return;
		}

		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status.
	 * 
	 * @param status
	 *            the playlist manager status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the broadcasts. The name is persisted with a synchronous commit, so a
		// getStatus call made right after sees it.
		putStatus("STATUS", status);
	}

	/**
	 * Broadcasts that a playlist was saved.
	 * 
	 * @param filename
	 *            the name of the file saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Puts a status.
	 * 
	 * @param key
	 *            the key.
	 * @param status
	 *            the status.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager", MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a playlist manager error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(localIntent);

	}

	/**
	 * Return the current playlist.
	 *
	 * @return the playlist currently in use
	 *         or null if there isn't one or it hasn't been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the playlist manager currently expanding (or about to expand) a playlist?
	 *
	 * @param context the context.
	 *
	 * @return true if the playlist manager is already expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = false;
		// Reads the persisted status, so the answer reflects the last status written, whether or
		// not a service instance exists.
		PlaylistStatus playlistStatus = getStatus(context);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Is the playlist manager currently loading or expanding a playlist?
	 *
	 * @param context the context.
	 *
	 * @return true if the playlist manager is already trying to load/expand a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING)
		          || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is the playlist manager currently saving or expanding (or about to expand)
	 * a playlist?
	 *
	 * @param context the context.
	 *
	 * @return true if the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING)
		          || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate () {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// Stop a pending or running load, unless we are saving.
		if (this.status != PlaylistStatus.SAVING) {
			// A save also goes through playlistLoader, so during SAVING it is left alone and the
			// file write can finish.
			if ((null != this.playlistLoader)
		        && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}

		// Stop a pending or running expansion.
		if ((null != this.playlistExpander)
		        && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
        }

	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent (final Intent intent) {
	    // Runs on the worker thread, one queued intent at a time. A CANCEL intent also arrives
	    // here after onStartCommand and matches no branch.
	    if (intent != null) {
	        String action = intent.getAction();
	        if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.LOAD".equals(action)) {
				// Written before validation, so isLoadingOrExpanding reports true as soon as the
				// request starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel can arrive while loadPlaylist runs. Checking after the load means a
				// playlist read despite a cancel is dropped rather than broadcast.
				if (cancelled ||
						( (null != playlistLoader) && playlistLoader.isCancelled() ) ||
						( (null != playlistExpander) && playlistExpander.isCancelled() )) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					firePlaylistNotLoaded(filename);
				}
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a previous load or expand left in currentPlaylist.
				Playlist parentPlaylist = currentPlaylist;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String playlistId = parentPlaylist.id;
				// Missing ids default to 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				boolean saveAfterExpanding;
				String filename = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.location = parentPlaylist.location;
							expander.info = parentPlaylist.info;
							expander.author = parentPlaylist.author;
							expander.ownerClassName = parentPlaylist.ownerClassName;
							expander.description = parentPlaylist.description;
							playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel from onStartCommand during addTracks or build takes priority over any
				// result.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
					// before the save finishes or fails.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.SAVE".equals(action)) {
				// If currentPlaylist is null, savePlaylist replaces this at once with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
				        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running job
		// instead of waiting behind it.
		if ((null != intent)
		        && "com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (null != playlistLoader) {
		        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (null != playlistExpander) {
		        playlistExpander.cancel();
		    }
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts that a playlist loaded.
	 * 
	 * @param filename
	 *            the name of the file loaded.
	 * @param playlist
	 *            the playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers that call getCurrentPlaylist see this playlist.
		currentPlaylist = playlist;
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Broadcasts that a playlist expanded.
	 * 
	 * @param playlist
	 *            the playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, for the same reason as in broadcastPlaylistLoaded.
		currentPlaylist = playlist;
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void firePlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.Audio482539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time: STALE, NOT_FOUND or ERROR_LOADING.
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS", status.name());
		localIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}
}
