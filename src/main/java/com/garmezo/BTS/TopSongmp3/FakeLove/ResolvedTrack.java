package com.garmezo.BTS.TopSongmp3.FakeLove;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() stands for "no status" and
 * is one shared instance, so callers compare against it with ==.
 */
final class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 0 means the stream is offline.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ResolvedTrack(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ResolvedTrack empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
