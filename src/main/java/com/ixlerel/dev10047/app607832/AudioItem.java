/*
 * Describes one playlist track and how it should be opened. TrackType.of infers the kind when the
 * declared type is empty or unknown. Identity for same and matches is uri plus type only. Tracks
 * cross process and intent boundaries as a Parcel holding one string array.
 */
package com.ixlerel.dev10047.app607832;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. {@link #uri} is an asset name (opened as folder + "/" + uri), an
 * absolute file path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds named in the <code>_track_types</code> arrays: "asset", "file", "url",
     * "stream" (a live stream) and "playlist" (an M3U list that expansion reads into tracks).
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An empty or unknown type is taken from the file: URL, absolute path, .m3u list, or asset. */
        static TrackType of(String type, String file) {
            // The type name is matched case-insensitively, so "Stream" gives STREAM.
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
            if (file.startsWith("http://") || file.startsWith("https://")) {
                return URL;
            }
            if (file.startsWith("/")) {
                return FILE;
            }
            return file.toLowerCase().endsWith(".m3u") ? PLAYLIST : ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String duration;
    public TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same. A null and a non-null never do.
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        // Title and tag fields are ignored, so one uri under two types counts as two tracks.
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasWebUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** Only a remote recording can be downloaded to the cache; a live stream never ends. */
    public boolean isCacheable() {
        return hasWebUrl() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array's order is the parcel format. createFromParcel reads the same indices, with
        // the type name at index 7, so both must change together.
        out.writeStringArray(new String[] {title, description, uri, artist, album, year, duration, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[7]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            item.duration = s[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
