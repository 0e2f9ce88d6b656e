package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with its current index, play order, and repeat and shuffle modes. A screen and
 * AudioService share one object, and CacheSyncTask reads it from a worker thread, so the index and the
 * order are only touched under the object's lock.
 */
class Playlist {

    /** Saved by name in the prefs PLAYLIST_MODE. */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Saved by name in the prefs REPEAT_MODE. */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the track before it ended. */
    enum AdvanceType { MANUAL, AUTOMATIC }

    private static Random random;

    /** Sent and matched as PLAYLIST_ID. */
    String id;
    String title;
    String location;
    String info;
    String description;
    String author;
    String imageUrl;
    String category;
    /** The asset sub-folder of the ASSET items, "" for none. */
    String folder = "";
    String ownerClassName;
    volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items;
    /** The shuffled play order: order[n] is the index of the n-th item to play. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Sets up what shuffling needs; called on the main thread before lists are compared. */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when an entry of the arrays is a PLAYLIST, which only the playlist manager can expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /** The same list: the same id. */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    boolean isIdentical(Object other) {
        return this == other;
    }

    boolean sharesOrder(Playlist other) {
        return Arrays.equals(orderCopy(), other.orderCopy());
    }

    /** Takes the other list's play order; false, and nothing changed, when the two hold other tracks. */
    boolean adoptShuffleOrder(Playlist other) {
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.getItem(i))) {
                return false;
            }
        }
        int[] otherOrder = other.orderCopy();
        synchronized (this) {
            order = otherOrder;
        }
        return true;
    }

    private synchronized int[] orderCopy() {
        return order.clone();
    }

    synchronized void shuffle() {
        ensureInitialized();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes -1 or a valid index; any other value is ignored. */
    synchronized void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    synchronized boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item's uri, which is its key in the download cache. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. An ended track stays current under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS. False when there is no next track.
     */
    synchronized boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before in the play order, to the last one under ALL_TRACKS. */
    synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Where the item stands in the play order; -1 for -1. */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Builds a playlist on the UI thread, from the four parallel resource arrays or without tracks. */
    static class PlaylistBuilder {
        /** The "Audio<id>/playlist_<n>" key that becomes the playlist's id. */
        String name;
        String ownerClassName;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Without fromResources, the track-less list that EXPAND fills. */
        Playlist build() {
            Playlist playlist = new Playlist(name, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private storage, or opens one (with its save time) and reads
     * it back. Runs on a playlist manager's worker thread; the main thread may set state to CANCELLED.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved, in ms. */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        void open(Context context, String file) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist of the opened file, whole: items, ids, folder and modes. */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    items.add(item);
                }
                Playlist read = new Playlist(text(json, "id"), items);
                read.title = text(json, "title");
                read.location = text(json, "location");
                read.info = text(json, "info");
                read.description = text(json, "description");
                read.author = text(json, "author");
                read.imageUrl = text(json, "imageUrl");
                read.category = text(json, "category");
                read.folder = text(json, "folder");
                read.ownerClassName = text(json, "ownerClassName");
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < read.order.length; i++) {
                    read.order[i] = order.getInt(i);
                }
                read.currentIndex = json.getInt("currentIndex");
                setState(LoaderState.DONE);
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private static String text(JSONObject o, String name) {
            return o.has(name) ? o.optString(name) : null;
        }

        /** Writes the playlist with the time now as its timestamp. */
        void save(Context context, String file) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("location", playlist.location).put("info", playlist.info)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("order", new JSONArray(playlist.orderCopy())).put("currentIndex", playlist.getCurrentIndex())
                        .put("items", items);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist on a playlist manager's worker thread from the four resource arrays, expanding each
     * PLAYLIST entry (an .m3u in the assets or at an http uri) into its tracks. cancel() comes from the
     * main thread.
     */
    static class PlaylistExpander {
        final String id;
        String title;
        String location;
        String info;
        String description;
        String author;
        String imageUrl;
        String category;
        String ownerClassName;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** The expanded list; null when cancelled or when a PLAYLIST entry cannot be read. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(files[i], descriptions[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.location = location;
            playlist.info = info;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        /** A track per line of the .m3u; a relative line is taken relative to the .m3u's folder. */
        private void expand(String m3u, String description, List<AudioItem> items) throws IOException {
            AudioItem list = new AudioItem(m3u, null, null, AudioItem.TrackType.PLAYLIST);
            InputStream in;
            if (list.isRemote()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(m3u).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = AndromoApplication.getAppContext().getAssets().open(m3u);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    AudioItem track = new AudioItem(line, null, description, AudioItem.TrackType.FILE);
                    if (!track.isRemote()) {
                        if (list.isRemote()) {
                            track.uri = new URL(new URL(m3u), line).toString();
                        } else {
                            track.uri = m3u.substring(0, m3u.lastIndexOf('/') + 1) + line;
                            track.type = AudioItem.TrackType.ASSET;
                        }
                    }
                    track.title = line.substring(line.lastIndexOf('/') + 1);
                    items.add(track);
                }
            } finally {
                reader.close();
            }
        }
    }
}
