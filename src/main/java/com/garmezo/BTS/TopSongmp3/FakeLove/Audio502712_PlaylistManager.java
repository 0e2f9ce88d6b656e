/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from getActionPrefix. Every step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can answer from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status as extras. The loaded or expanded
 * playlist becomes the shared static currentPlaylist, which EXPAND and SAVE then work on. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502712_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Shared by all instances and by the static getter and setter; it is replaced after each
	 * successful load or expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio502712_PlaylistManager() {
		super("Audio502712_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio502712_PlaylistManager.class);
		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so this intent loads the
		// file however old it is.
		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. The status records
	 * which, except on cancel, where the caller's LOADING is left for it to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Age runs from the loader's stored timestamp to the moment before open. With
					// a one-day limit of 86,400,000 ms, a file written two hours earlier has age
					// 7,200,000 and loads, while one stamped in the future gives a negative age
					// and counts as STALE.
					long age = now - loader.timestamp;

					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace; any other IO
				// error becomes ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager", MODE_PRIVATE);

		// Statuses are stored by enum name, so valueOf turns the string back into the constant;
		// with no stored value the result is UNKNOWN.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return "com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save off the error path; an IOException
				// instead falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is written synchronously with commit, so the stored value is current by the
		// time any broadcast that follows is sent.
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.garmezo.BTS.TopSongmp3.FakeLove.Audio502712.PlaylistManager", MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure this is, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
		if (expandedPlaylistId != null)
			intent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a running or queued load is marked
		// cancelled. The expander is cancelled whatever the service status is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is
				// absent.
				long maxAge = intent.getLongExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load, from the CANCEL flag or either
					// worker's own state, and takes precedence over any playlist returned.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								Audio502712_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();

				// Expanding needs a playlist loaded earlier; without one the request ends with
				// ERROR_EXPANDING.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = currentPlaylist.id;
				// Each of the four ids must name a string-array resource, because getStringArray
				// is called on every one below. The arrays are passed to addTracks side by side.
				int filesResId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null one with the flag set still reaches
				// savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						"com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist keeps the id, title and other details of the
							// current one and adds the tracks read from the resources.
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.info = currentPlaylist.info;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// The status is set first, then AudioService is notified, then the shared
					// playlist is replaced and broadcast. The optional save runs last, and its own
					// status, SAVED or ERROR_SAVING, then replaces EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio502712_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is currently shared; savePlaylist sets SAVING again and
				// handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean stopService = false;

		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// These flags are set on the main thread before super.onStartCommand queues the
			// intent, so a load or expand already running on the worker thread sees them. The
			// queued CANCEL itself does nothing in onHandleIntent.
			cancelled = true;
			stopService = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
		}

		if (stopService)
			stopSelf();

		return super.onStartCommand(intent, flags, startId);
	}
}
