/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Every status change is written to SharedPreferences
 * as well as a field, so other components can poll it through the static readStatus helpers
 * without binding to the service. The last loaded or expanded playlist sits in a static field that
 * callers can read or replace: expand reads and replaces it, and save writes it to a file. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * expander while the worker thread is still busy.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio517807_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds a single entry: the status enum's name under
     * PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Action and broadcast names are built from getActionPrefix during static initialisation, so
     * they always share one prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILENAME";

    /**
     * A long value. createLoadIntent sets it to 0, which turns off the age check; when the extra
     * is absent, onHandleIntent falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources, read with a default of 0. An expand request needs all four,
     * because each one is passed to Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garmezo.BTS.TopSongmp3.FakeLove.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, so once a cancel arrives it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * outlives any single service instance while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio517807_PlaylistManager() {
        super("Audio517807_PlaylistManager");
	}

    /**
     * The zero max age means the file is read however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio517807_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was
	 * cancelled; only a fresh read yields a playlist. Example: with maxAgeMillis 86400000 and a
	 * timestamp two days old, age is 172800000, which is more than the limit, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled, the status is left as the caller set it, LOADING,
				// for the caller to replace with CANCELLED_LOADING. A failed load throws.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured against the time taken before open, so the time spent
					// opening the file does not count toward it. A negative age, meaning a
					// timestamp in the future, is also treated as stale when a limit is set.
					long age = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null or empty input is reported as ERROR_SAVING with an error broadcast, and nothing is
	 * written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a later cancel reach this save's loader, but onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * Field and preference are updated together, so in-process readers and readStatus see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio517807_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio517807_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.garmezo.BTS.TopSongmp3.FakeLove.Audio517807.PlaylistManager.";
    }

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// of the request runs.
				editor.commit();
			}
		}
	}

    /**
     * The current status name tells receivers which failure occurred; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio517807_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio517807_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio517807_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio517807_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A missing key gives UNKNOWN. The stored string is always written by setStatus from an enum
     * name, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = prefs.contains(PREF_STATUS) ? prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            if (statusName != null) {
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Broadcasts depend on this instance; onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// A running save is left to finish so the file write is not cut short; loads and
		// expansions are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOADING is recorded before the filename is validated, so pollers see activity even for a
        // request that fails at once.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over success: even a playlist that was fully read is discarded and
            // reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if(playlist != null) {
                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(Audio517807_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    bintent.putExtra(Audio517807_PlaylistManager.EXTRA_FILENAME, filename);
                    bintent.putExtra(Audio517807_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(bintent);
                }
            } else {
                // The status extra says why nothing was loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent bintent = new Intent();
                bintent.setAction(Audio517807_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra(Audio517807_PlaylistManager.EXTRA_STATUS, status.name());
                bintent.putExtra(Audio517807_PlaylistManager.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bintent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from currentPlaylist's id, title and optional
            // attributes plus the tracks from the four resource arrays.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist origPlaylist = currentPlaylist;

            if (origPlaylist != null) {
                final String playlistId = origPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test; savePlaylist then reports
                // ERROR_SAVING for it.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Create playlist builder from original.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Set optional attributes from original.
                            expander.description = origPlaylist.description;
                            expander.imageUrl = origPlaylist.imageUrl;
                            expander.author = origPlaylist.author;
                            expander.category = origPlaylist.category;
                            expander.ownerClassName = origPlaylist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because a cancel from onStartCommand can arrive while the
                // tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(Audio517807_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(bintent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers learn of the
                    // expansion before the status moves to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when the expander could not be created or build returned no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at the moment this request is handled, not at
            // the moment it was sent.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				if (expander != null) {
                    expander.cancel();
                }
				this.stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
