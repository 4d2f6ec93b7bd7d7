package com.prirovex.laguperpisahansekolah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: a file in the playlist's assets folder or a URL.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // The type named by the track types resource: "file" or "live_stream".
        public static Type fromString(String s) {
            // Any other value, null included, gives FILE.
            return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    // An http or https address
    public boolean isUrl() {
        if (uri == null) {
            return false;
        }
        // Trimming and lower case apply only to this check; uri itself is left as it is.
        String u = uri.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    // A file name relative to the playlist's assets folder
    public boolean isAsset() {
        // A uri with any colon, as every scheme has, or a leading slash is not an asset. An empty
        // or null uri is neither an asset nor a URL.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    // A URL whose file can be downloaded into the cache: not a live stream
    public boolean isCacheable() {
        return isUrl() && !type.isLiveStream();
    }

    // Whether two items refer to the same track
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    // The uri without surrounding blanks and trailing slashes, with a lower case scheme
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.trim();
        // Strips every trailing slash, so "a//" gives "a".
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        int i = u.indexOf("://");
        if (i > 0) {
            u = u.substring(0, i).toLowerCase() + u.substring(i);
        }
        return u;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // Reads must follow the order of writeToParcel. type travels by name: a name that is no
        // longer a constant throws IllegalArgumentException, and a null type can't be written.
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
