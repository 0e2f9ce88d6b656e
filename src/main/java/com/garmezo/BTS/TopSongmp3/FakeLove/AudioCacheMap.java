package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri and kept in least-recently-used order. Used
 * from the main thread and from worker threads, so every access holds the map's lock; the
 * status listener is called outside it, the delete callback inside it.
 */
class AudioCacheMap {
    /**
     * A shared empty map that is only compared against, never filled.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Told when an entry evicted past the capacity had its file deleted, or failed to.
     */
    interface CacheDeleteCallback {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    AudioCacheControl.CacheStatusListener statusListener;
    CacheDeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * True when the uri has any entry at all.
     */
    synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the uri's file is flagged as stored.
     */
    synchronized boolean contains(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Creates the entry when needed. The statusListener call is what marks the cache as changed.
     */
    void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        AudioCacheControl.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    /**
     * Only an existing entry takes the progress.
     */
    synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).progress = progress;
        }
        setStatus(uri, state);
    }

    /**
     * Takes a uri or a bare CacheItem.fileName, which is resolved in the cache folder. Returns ""
     * for an unknown uri.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The cache folder in the app's private files.
     */
    String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "downloads").getPath();
    }

    /**
     * The path in the cache folder where the uri's file is downloaded to. The uri's hash keeps
     * files of the same name from different places apart.
     */
    String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The other map's entries are added and replace entries of the same uri.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            evict();
        }
    }

    /**
     * The format of the cache files: an object of uri to {state, downloaded, path}, oldest first.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("path", item.path));
        }
        return json.toString();
    }

    synchronized void readJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = item(uri);
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.getString("path");
            item.fileName = new File(item.path).getName();
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the capacity, deleting their stored files.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            if (item.downloaded) {
                boolean deleted = new File(item.path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(entry.getKey(), item.path, deleted);
                }
            }
        }
    }
}
