package com.quaririo.kicauburungmasteran;

/**
 * A stream server's statistics: whether it is up, its listener counts, its bitrate and the song it
 * plays. empty() stands for no statistics.
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    /** 1 when the server streams, 0 when it does not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Empty by default, so a page without statistics still gives a non-null title.
     */
    String songTitle = "";

    /**
     * Every call returns the same shared instance, and its fields are public and writable, so
     * changing one changes them for every caller.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
