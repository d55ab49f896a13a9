package com.garmetro.orgenlampung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds named in the screens' track_types arrays. PLAYLIST is a remote .m3u or .pls list
     * that the playlist manager expands into its tracks.
     */
    public enum TrackType {
        ASSET, LOCAL, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * A null uri means matches() is false for this item against any item, itself included. It is
     * one shared instance, so its public fields are shared too.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.LOCAL);

    public String title;
    public String description;
    // Asset path (relative to the playlist's folder), file path or URL; also the cache key.
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    // A non-null item that matches no other.
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Same object, or both uris non-null and equal. Two distinct items with null uris are
        // never the same.
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    // A remote file, which may be copied to the cache.
    public boolean isDownloadable() {
        // A REMOTE item whose uri is not http(s) is not downloadable, and a STREAM never is.
        return trackType == TrackType.REMOTE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // trackType must be set: name() on null throws NullPointerException.
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
