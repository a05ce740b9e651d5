package com.quaririo.kicauburungmasteran;

/** How the audio player gets its tracks. */
public enum PlayerType {
    /**
     * Sent as its ordinal, 0, in EXTRA_PLAYER_TYPE, so adding a constant before it changes the
     * number receivers see.
     */
    STREAM
}
