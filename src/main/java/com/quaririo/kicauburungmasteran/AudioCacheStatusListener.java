package com.quaririo.kicauburungmasteran;

/**
 * Marks a listener of the audio cache; its callback is told each change of an item's state.
 */
public interface AudioCacheStatusListener {

    /**
     * Called after the new state is stored, outside the map's lock.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
