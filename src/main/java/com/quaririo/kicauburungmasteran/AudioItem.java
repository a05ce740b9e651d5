package com.quaririo.kicauburungmasteran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * STREAM is the only type that isLiveStream reports; REMOTE_FILE tracks also come from the
     * network but count as files.
     */
    public enum Type {
        ASSET,
        REMOTE_FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named in a screen's track types array: "asset", "file" or "stream". Without a
         * known name, a URL is a remote file and anything else an asset.
         */
        public static Type fromName(String name, String uri) {
            if ("asset".equals(name)) {
                return ASSET;
            }
            if ("file".equals(name)) {
                return REMOTE_FILE;
            }
            if ("stream".equals(name)) {
                return STREAM;
            }
            return uri != null && uri.contains("://") ? REMOTE_FILE : ASSET;
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The fields are read in the order writeToParcel writes them, so the two must change
            // together. valueOf throws on a type name that is not a constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type travels by its constant name, so renaming a constant changes what is written.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    /** An item that stands for no track. */
    public static AudioItem empty() {
        // The URI is empty rather than null, so isSameAs matches this item with any other asset
        // whose URI is empty.
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** Whether both are null or name the same track. */
    public static boolean areSame(AudioItem one, AudioItem other) {
        return one == null ? other == null : one.isSameAs(other);
    }

    /** Whether the other item is the same track: same type and URI. */
    public boolean isSameAs(AudioItem other) {
        // A null URI never matches, not even another null URI. Titles, descriptions and tags are
        // not compared.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Whether the track comes from the network, so that the cache can keep it. */
    public boolean isCacheable() {
        return type != Type.ASSET;
    }

    /** Whether the track's URI is a web address that can be shared. */
    public boolean isShareable() {
        // This is also true for "https" URIs, since they start with "http".
        return type != Type.ASSET && uri != null && uri.startsWith("http");
    }
}
