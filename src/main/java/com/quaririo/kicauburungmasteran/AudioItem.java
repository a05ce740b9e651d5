package com.quaririo.kicauburungmasteran;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem {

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

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }
}
