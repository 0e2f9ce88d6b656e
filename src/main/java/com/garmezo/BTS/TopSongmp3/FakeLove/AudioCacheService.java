/*
 * Keeps one current audio cache map, starts downloads into it and persists or loads cache maps
 * through separate saver, loader and updater services. Callers use the binder methods or start
 * intents with an action. Downloads run in FileDownloader, whose local broadcasts come back to
 * FileDownloaderReceiver, which updates entry status, the pending set and the foreground
 * notification. When the last counted download ends, onDownloadFinished saves the map if it
 * changed and leaves the foreground. Saver and loader results are matched against savingFileName
 * and loadingFileName, and a load asked for during a save of the same file waits in
 * queuedFileName. The static cacheMaps registry hands maps between these services by file name.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields below are plain mutable state, read and written by the receivers and the public
 * methods without locking. Only the static cacheMaps uses a concurrent map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by each startForeground(Notification) call, that is by each download attempt, and
     * lowered by onDownloadFinished. At zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Uris whose download is counted as running. The set is null when empty: addPendingDownload
     * creates it lazily and removePendingDownload drops it again.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file backing currentCache. It stays "" until switchCache runs, and selectCache
     * treats "" as having no file yet.
     */
    private String currentFileName = "";
    /**
     * A load that was asked for while the same file was being saved. The saver receiver replays it
     * after any save result.
     */
    private String queuedFileName = "";
    /**
     * Moved to the current time on every status change and on each loaded cache, which marks the
     * map as changed.
     */
    private long lastUpdateTime;
    /**
     * hasPendingChanges compares this with lastUpdateTime, and only a SAVED result moves it.
     */
    private long lastSaveTime;
    /**
     * When the running save started. A SAVED result moves lastSaveTime to it, so changes made while
     * the save ran stay unsaved.
     */
    private long saveStartTime;
    /**
     * File whose save is running, matched against saver results. Only one save is tracked at a
     * time, and "" means none is running.
     */
    private String savingFileName;
    /**
     * File whose plain load is running, matched against loader results. Merge loads from
     * mergeCacheFile do not set it.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created once on the "audio_cache" channel, which onCreate sets up on O and later, and reused
     * so each progress update edits the same builder. setOnlyAlertOnce keeps repeated notify calls
     * quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate. Every broadcast and receiver registration in this class needs it, so none
     * of them work before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles two kinds of load: a plain load started by loadCache and tracked by loadingFileName,
     * and a merge-and-delete load started by mergeCacheFile, which carries MERGE_AND_DELETE and is
     * not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The check is inverted, so the CANCELLED, ERROR and FILE_NOT_FOUND results are
            // handled first and each one returns. Only LOADED reaches the code at the end.
            if (!"com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String fileName =
                            intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
                    // Only the outcome of the tracked load is reported. A late result for an older
                    // load leaves loadingFileName alone, so a newer load stays tracked.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                    return;
                }
                if (!"com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        final String fileName =
                                intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
                        final boolean mergeAndDelete =
                                intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.MERGE_AND_DELETE", false);
                        // Errors of merge loads are dropped without a broadcast. Only a failed
                        // plain load of the tracked file reports an error.
                        if (!mergeAndDelete && fileName != null
                                && fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                    return;
                }
                // FILE_NOT_FOUND: for a merge load the name is flagged, and for the tracked plain
                // load it is reported like an error.
                final String fileName =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // The flag makes mergeCacheFile skip this name from then on, through
                    // isMarkedNotFound. Nothing in this class clears it.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            final String fileName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
            // A LOADED result without a file name cannot be matched to any request and is ignored.
            if (fileName == null || fileName.length() <= 0) {
                return;
            }

            final boolean mergeAndDelete =
                    intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.MERGE_AND_DELETE", false);
            if (mergeAndDelete) {
                // Nothing is broadcast when mergeLoadedCache finds no registered map or the name
                // is the current file.
                if (mergeLoadedCache(fileName)) {
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                }
            } else if (fileName.equals(currentFileName)) {
                // switchCache takes the map registered under this name and, because mergePrevious
                // is true, merges in the entries the current map gathered while the load ran.
                switchCache(fileName, true);
                // The file is now loaded, so a load queued behind a save of it would only repeat
                // the work.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
                lastUpdateTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
                loadingFileName = "";
            } else if (fileName.equals(loadingFileName)) {
                // A file that is not current is not switched to, but a later load of it runs again.
                loadingFileName = "";
            }
        }
    }

    /**
     * All three saver outcomes for the tracked file clear savingFileName and then run a load that
     * was queued behind the save. Results for any other file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to the time it started. After a
                    // cancelled or failed save the changes stay pending.
                    lastSaveTime = saveStartTime;
                    final Intent broadcast = new Intent();
                    // Reports the save to local listeners under this service's own action,
                    // carrying the same file name.
                    broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // loadCache no longer sees the file as being saved once savingFileName has
                    // been cleared, so the queued load now starts the loader instead of queueing
                    // again.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasPendingChanges stays
                    // true and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save reports a generic error, with an empty FILE extra, and leaves
                    // the changes pending like a cancel.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // ==================== AudioCacheUpdater lifecycle ====================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results of AudioCacheUpdater, which records downloads finished for cache
            // files other than the current one. KEY is the download uri and PATH is the target
            // path.
            final String action = intent.getAction();
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PATH");
                // The autoplay intent fires before the pending check, so it is sent even for a
                // download this instance does not count. A cancelled PendingIntent is skipped
                // without an error.
                if (intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false)) {
                    final PendingIntent autoplayIntent = intent
                            .getParcelableExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Only a download still counted as pending lowers activeDownloads. Both branches
                // broadcast DOWNLOADED.
                if (isPendingDownload(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
                return;
            }
            final String key;
            // key is assigned inside the condition, and only after the action matched ERROR. An
            // error is not broadcast here; it only ends the counted download.
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.broadcast.ERROR".equals(action) && (key = intent
                    .getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.KEY")) != null
                    && key.length() > 0 && isPendingDownload(key)) {
                removePendingDownload(key);
                onDownloadFinished();
            }
        }
    }

    /**
     * Each downloader broadcast names the cache file the download was started for. currentCache is
     * updated when that file is current, or when the current map already has an entry for the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName =
                    intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast concerns the cache file currently in use
            final boolean forCurrentFile = cacheFileName != null
                    && cacheFileName.equals(currentFileName);
            // There is no return after this branch, but the checks that follow test other actions,
            // so none of them match a DOWNLOADING broadcast.
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentFile || currentCache.hasEntry(uri))) {
                    final String targetPath =
                            intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the uri so that its later result lowers activeDownloads. A download
                    // started by download() is already in the set, and the ArraySet ignores the
                    // repeat.
                    addPendingDownload(uri);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", uri);
                    broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH", targetPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentFile || currentCache.hasEntry(uri)) {
                        final String targetPath =
                                intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH");
                        // The entry is flagged as downloaded before its status changes, so
                        // listeners that react to the DOWNLOADED status already see the flag.
                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // wasPending is read before removePendingDownload, which would make
                        // isPendingDownload false. forCurrentFile counts as pending, so a finished
                        // download for the current file always lowers activeDownloads.
                        final boolean wasPending = forCurrentFile || isPendingDownload(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, targetPath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // A download started under another cache file is also recorded in that file
                    // through the updater, even when the current map had an entry for it too.
                    // Example: with "b" current, a finished download tagged "a" calls
                    // startCacheUpdate("a", uri, path, intent).
                    if (!forCurrentFile) {
                        final String targetPath =
                                intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH");
                        // A broadcast without a cache file name gives a null fileName here, and
                        // startCacheUpdate then returns without starting anything.
                        startCacheUpdate(cacheFileName, uri, targetPath, intent);
                    }
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentFile || currentCache.hasEntry(uri))) {
                    final long progress =
                            intent.getLongExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PROGRESS_BYTES", 0L);
                    final long total =
                            intent.getLongExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TOTAL_BYTES", 0L);
                    final String targetPath =
                            intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH");
                    // The notification shows only the last path segment, through
                    // getFileNameFromPath.
                    final String fileName = targetPath != null
                            ? getFileNameFromPath(targetPath) : "";
                    // Both byte counts are cast to int for setProgress. A broadcast without the
                    // extras gives 0 for both.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // The id is the same one startForeground uses, so progress replaces the
                    // foreground notification in place instead of adding a new one.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri =
                        intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentFile || currentCache.hasEntry(uri))) {
                    // The status is set before the pending check, so it changes even when this
                    // instance does not count the download.
                    currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            final String uri;
            if ("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.ERROR".equals(action)
                    && (uri = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI")) != null
                    && uri.length() > 0
                    && (forCurrentFile || currentCache.hasEntry(uri))) {
                currentCache.setStatus(uri, CacheItem.CacheState.ERROR);
                final String errorMessage = intent
                        .getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ERROR_MESSAGE");
                // A specific message is sent in the FILE extra of the ERROR broadcast. Without
                // one, broadcastError sends the same action with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }
                if (forCurrentFile || isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Given to every map this service makes current, so that deletions done by the map itself are
     * reported as DELETED or as an ERROR carrying the path in the message.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback =
            new AudioCacheMap.CacheDeleteCallback() {
                @Override
                public final void onDeleteResult(String uri, String path,
                        boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The field initializer runs before onCreate. onCreate then attaches cacheStatusListener,
     * which this initial map does not get here.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            defaultCacheSize(), deleteCallback);

    /**
     * When set, it receives each status change after the local broadcast has been sent.
     */
    private AudioCacheControl.CacheStatusListener externalListener;

    /**
     * Attached to every map that becomes current. Each change moves lastUpdateTime, so the next
     * saveIfChanged writes the map.
     */
    private CacheStatusListener cacheStatusListener =
            new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.STATUS", state.name());
            broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * The size given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one active download per call, and each call needs a matching onDownloadFinished.
     * Repeated calls only update the notification under the same id.
     */
    private void startForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handle background updates for entries NOT in the current cache.
     */
    private void startCacheUpdate(String fileName, String key, String path, Intent sourceIntent) {
        // Any missing part ends the method without a message, so a DOWNLOADED broadcast without a
        // cache file name is never recorded elsewhere.
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null
                || path.isEmpty()) {
            return;
        }
        // The updater is started as a foreground service. The source extras are copied first, so
        // the autoplay extras reach it, and then the three explicit extras overwrite their copies.
        final Intent updaterIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            updaterIntent.putExtras(sourceIntent.getExtras());
        }
        updaterIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUDIO_CACHE_FILENAME", fileName);
        updaterIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.KEY", key);
        updaterIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A process-wide registry of maps by cache file name, created on first registration.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache and getCache
     * check both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name, and an empty name is ignored. Example: registerCache("a", null)
     * as the very first call creates the empty registry and then removes nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0
                || cacheMaps == null) {
            if (fileName == null || fileName.length() <= 0) {
                return;
            }
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Stored as "notfound_<name>" in private preferences. apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // The flags live in the private preferences file "AudioCacheService" and so survive
        // restarts of the service.
        final SharedPreferences prefs = context
                .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean(
                    "notfound_" + fileName,
                    true);
            editor.apply();
        }
    }

    /**
     * A save of the file already being saved is skipped. Saving another file overwrites
     * savingFileName, and the receiver then ignores the earlier file's result.
     */
    private void startSaverService(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null
                || fileName.equals(savingFileName)) {
            return;
        }
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so it can be found in cacheMaps under
        // fileName.
        registerCache(fileName, map);
        saverIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Recorded here and copied into lastSaveTime only on SAVED, so changes made during the
        // save still count as pending.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * With a registered map, that map is reused: it gets this service's callbacks and, if
     * mergePrevious is set, the entries of the old current map. Without one, an empty map is
     * registered and the loader is asked to fill it. currentFileName is set in both cases.
     */
    private void switchCache(String fileName, boolean mergePrevious) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(),
                    deleteCallback);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // loadCache records the name in loadingFileName. The later LOADED result runs
            // switchCache again, this time with the map registered.
            loadCache(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            if (mergePrevious && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Reads the flag written by markNotFound and gives false when it was never set.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        final SharedPreferences prefs = context
                .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return prefs != null && prefs.getBoolean(
                "notfound_" + fileName, false);
    }

    /**
     * Used for merge-and-delete loads. The loaded map of another file takes in the current
     * entries, becomes currentCache and is registered under currentFileName. The source file is
     * then deleted, flagged and unregistered. Example: with "main" current and "old" loaded, old's
     * map absorbs main's entries, is stored as "main", and the file "old" is deleted with
     * notfound_old set.
     */
    private boolean mergeLoadedCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = cacheStatusListener;
                    if (map != currentCache && currentCache != null) {
                        map.mergeFrom(currentCache);
                    }
                    currentCache = map;
                    registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File cacheFile = AudioCacheService.this
                        .getFileStreamPath(fileName);
                final String filePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The delete runs in a FileDeleteTask and its result is ignored. The flag set
                    // next keeps the file from being merged again either way.
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean success) {
                                }
                            }).execute(filePath);
                }
                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0
                        && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map only when it changed since the last successful save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaverService(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Called before switching away, so the outgoing map stays registered under its name while the
     * saver writes it.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveToFile(currentFileName);
    }

    /**
     * Example: a change at 1000 and a save that started at 900 and ended SAVED leave lastSaveTime
     * at 900, so this stays true.
     */
    private boolean hasPendingChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * The set is dropped once empty, so the null check in isPendingDownload also covers an empty
     * set.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero, so extra finish calls cannot leave the count negative. Reaching zero saves
     * changes and removes the foreground notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Example: "/music/a.mp3" gives "a.mp3", a path without separators is returned whole, and
     * "dir/" gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        // A backslash is looked for only when no
        // slash exists, for example "a\b.mp3" gives "b.mp3".
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            separatorIndex++;
            path = path.substring(separatorIndex);
        }
        return path;
    }

    /**
     * The map saved is always currentCache. fileName only names where it is saved and under which
     * name it is registered.
     */
    private void saveToFile(String fileName) {
        startSaverService(fileName, currentCache);
    }

    /**
     * The ArraySet ignores duplicates, so one uri counts once however often it is added.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * A request for the file already loading is ignored, and one for the file being saved is
     * queued until the save ends. loadingFileName is set before the loader starts, so its result
     * can be matched.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || fileName.equals(loadingFileName)) {
            return;
        }
        // Loading a file while its save runs could read it before the write ends, so the load
        // waits in queuedFileName for the saver result.
        if (fileName.equals(savingFileName)) {
            queuedFileName = fileName;
            return;
        }
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        // A queued load of this file is dropped because it is now running.
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Progress changes go to the current map only and are silently dropped when there is none, as
     * after onDestroy.
     */
    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    /**
     * Sets progress and state together on the current map, and does nothing without one.
     */
    public final void setItemProgressStatus(String uri, int progress,
            CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressStatus(uri, progress, state);
        }
    }

    /**
     * A status change here reaches cacheStatusListener through the map and so marks the cache as
     * changed.
     */
    public final void setItemStatus(String uri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(uri, state);
        }
    }

    /**
     * Sent both for downloads of the current map and for ones recorded by the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the downloaded flag on the current map's entry, and does nothing without a current map.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(uri, flag);
        }
    }

    /**
     * Returns true when the uri is already pending, already on disk, or its download was started.
     * Returns false with no current cache, an empty uri or no network. The foreground notification
     * is started before these checks, and the exits that start no download end it again.
     */
    public final boolean download(String uri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already pending starts nothing, and the count is left alone because no foreground
        // call was made for it.
        if (isPendingDownload(uri)) {
            return true;
        }
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloads. Each path below either leaves the download pending, to be ended
        // by a receiver, or calls onDownloadFinished itself.
        AudioCacheService.this.startForeground(notification);
        if (currentCache != null && uri != null && uri.length() > 0) {
            // Unless overwriting, an entry whose file still exists is only reported as already
            // cached. An entry whose file is gone falls through and is downloaded again.
            if (!overwrite && currentCache.contains(uri)) {
                final String path = currentCache.getPath(uri);
                if (new File(path).exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    onDownloadFinished();
                    return true;
                }
            }
            // With no network the method reaches the final onDownloadFinished and returns false,
            // leaving the entry's status as it was.
            if (NetworkUtil.isAvailable()) {
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory first, because the downloader writes straight into
                // it.
                new File(currentCache.getDirectory()).mkdirs();
                String filePath = currentCache.createFilePath(uri);
                // The entry gets its file path before the intent reads it back through
                // getPath.
                currentCache.setPath(uri, filePath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH", currentCache.getPath(uri));
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", autoplay);
                // The current file name is stored with the download, so its broadcasts can be
                // matched to this map even if another cache becomes current before they arrive.
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.OVERWRITE", false);
                // Responses typed text/html are refused, which covers servers that answer with a
                // web page instead of audio.
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.garmezo.BTS.TopSongmp3.FakeLove.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // Added only after the downloader was started. The receiver's DOWNLOADING branch
                // adds the same uri again without effect.
                addPendingDownload(uri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Gives "" when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Sent both by the map's delete callback and by the delete in deleteFromCache.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses the same action as broadcastErrorMessage but with an empty FILE extra and no message.
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Skips names flagged as not found and the current file. The loader runs with MERGE_AND_DELETE
     * and loadingFileName is left untouched, so a merge can run next to a plain load.
     */
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() <= 0 || isMarkedNotFound(this, fileName)
                || fileName.equals(currentFileName)) {
            return;
        }
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * Sends the message together with the uri it concerns, under the shared ERROR action.
     */
    final void broadcastErrorMessage(String uri, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The same file does nothing. When no file is current yet, the entries gathered so far are
     * merged into the chosen map. Otherwise the current map is saved first and the switch does not
     * merge. After onDestroy, currentCache is null and the switch happens without saving.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            persistCurrent();
        }
        switchCache(fileName, false);
    }

    /**
     * True only for uris counted between their start and their result.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null
                && pendingDownloads.contains(uri);
    }

    /**
     * A plain download: existing files are kept and nothing plays afterwards.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The status is not changed here; the
     * CANCELLED branch of FileDownloaderReceiver sets it when the downloader reports.
     */
    public final void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }
        final CacheItem.CacheState state = currentCache
                .getStatus(uri);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUDIO_CACHE_FILENAME", currentFileName);
            AudioCacheService.this.startService(cancelIntent);
        }
    }

    /**
     * Returns true once the entry exists and NetworkUtil.isAvailable() is true, even when it has
     * no path or the delete is still running. The real outcome arrives as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteFromCache(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (NetworkUtil.isAvailable()
                    && currentCache.contains(uri)) {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(
                                new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            // The listener runs after the delete task ends and
                                            // uses whatever map is current at that time.
                                            currentCache.setDownloaded(uri, false);
                                            currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                    } else {
                        // A file already gone only resets the entry, without a DELETED broadcast.
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Without a current map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Delegates to the current map's hasEntry, the same check the downloader receiver uses, and
     * gives false without a map.
     */
    public final boolean hasCacheEntry(String uri) {
        if (currentCache != null) {
            return currentCache.hasEntry(uri);
        }
        return false;
    }

    /**
     * Uses contains, the check download() uses before its on-disk test, and gives false without a
     * map.
     */
    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    /**
     * Gives "" when there is no current map.
     */
    public final String getCachePath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    /**
     * Gives "" when there is no current map.
     */
    public final String getCacheFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    /**
     * Sent for a loaded current file and for a merged file.
     */
    final void broadcastLoaded(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by cancelled loads and cancelled saves, both carrying the file name.
     */
    final void broadcastCancelled(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    // ==================== Service lifecycle ====================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder wrapping this service.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receiver registrations below and every broadcast need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from O on, and the builder's "audio_cache" id needs
        // this channel there. Low importance, no lights, no vibration and secret lockscreen
        // visibility keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY_CACHE, so the listener below is not attached
        // to the shared empty instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only once. The filters add CATEGORY_DEFAULT, which every
        // broadcast sent by this class also carries.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Save tracking starts empty once saver results can be received.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Load tracking starts empty once loader results can be received.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so late results cannot change state that is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so this instance never sees that save's result.
        saveIfChanged();
        if (currentCache != null) {
            // The map is detached from this service's callbacks, and currentCache is set to null,
            // which turns the delegating methods into no-ops.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action.
        final String action = intent.getAction();
        if (action.equals("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.START")) {
            // START_NOT_STICKY: the system does not restart the service after it is killed.
            return START_NOT_STICKY;
        }
        // Without a FILENAME extra the current file is used. ONLY_IF_CHANGED false saves even
        // without changes.
        if (action.equals("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            if (!intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                saveToFile(fileName);
            }
            return START_NOT_STICKY;
        }
        // Without a FILENAME extra the current file is loaded again, subject to the loading and
        // saving checks in loadCache.
        if (action.equals("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        }
        if (action.equals("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.SET_ITEM")) {
            // intentionally empty
        } else if (action.equals("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.AUTOPLAY_INTENT");
            // The result of download is ignored here. A download that cannot start has already
            // ended its own foreground count.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garmezo.BTS.TopSongmp3.FakeLove.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.garmezo.BTS.TopSongmp3.FakeLove.extra.FROM_URI");
            // Its result is ignored here as well, and the outcome is only visible through the
            // broadcasts.
            deleteFromCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }
}
