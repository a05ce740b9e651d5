package com.quaririo.kicauburungmasteran;

/** A track's metadata: artist, album and year; null where the file has none. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
