package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable only (not Serializable), so that putExtra picks one overload.
 */
class AudioItem implements Parcelable {

    /** The kinds of entry in the Audio<n>_track_types arrays, written there in any case. */
    enum TrackType {
        /** A path relative to the playlist's folder in the assets. */
        ASSET,
        /** A file or an http(s) uri; a remote one can be cached. */
        FILE,
        /** A live stream: never cached. */
        STREAM,
        /** An .m3u file that the playlist manager expands into its tracks. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    String title;
    String uri;
    String artist;
    String album;
    String year;
    String description;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no item. */
    static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    /** True when both are null or both name the same uri. */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** An http(s) link, which can be shared. */
    boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isCacheable() {
        return type == TrackType.FILE && isRemote();
    }

    /** The uri is relative to Playlist.folder in the assets. */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
