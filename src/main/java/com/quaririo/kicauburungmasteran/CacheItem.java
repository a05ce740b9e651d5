package com.quaririo.kicauburungmasteran;

/**
 * The cache's record of one remote track: its state, the name of its cache file and whether that
 * file has been downloaded.
 */
public class CacheItem {

    /**
     * The DOWNLOADING and DOWNLOADED states are kept apart from cached, which alone says whether
     * the file is complete.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The cache file's name within the cache folder. */
    public String fileName;
    /** The cache file's full path. */
    public String path;
    /** Whether the cache file has been downloaded. */
    public boolean cached;
    public int progress;

    /** An item that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
