package com.quaririo.kicauburungmasteran;

/**
 * The state of a screen's playlist manager, as stored in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress state and an error state.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
