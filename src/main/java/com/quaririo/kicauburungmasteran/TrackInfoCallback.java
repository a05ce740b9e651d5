package com.quaririo.kicauburungmasteran;

/** Receives a track's metadata, or null when it has none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
