package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;
import android.content.res.Resources;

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
    static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArr);
        String[] files = resources.getStringArray(filesArr);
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

        PlaylistBuilder fromResources(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArr);
            String[] titles = resources.getStringArray(titlesArr);
            String[] descriptions = resources.getStringArray(descriptionsArr);
            String[] types = resources.getStringArray(typesArr);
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
}
