package com.quaririo.kicauburungmasteran;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items, keyed by their remote URI. It tells its status listener each change of
 * an item's state, and its delete listener each cache file that it deletes.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheStatusListener.StatusCallback statusListener;

    /**
     * Insertion order is kept, so toJson and mergeFrom go through items in the order they were
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item under the key, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty item, which is not added to the map, unlike with the
        // setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Setting the same state again does not notify the listener.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The field is read once into a local and called outside the lock, so a listener cannot
        // hold up other map calls.
        AudioCacheStatusListener.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Marks whether the item's cache file has been downloaded. */
    public synchronized void setFlag(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).cached;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** The item's cache file path, or null. */
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = itemFor(key);
        item.path = path;
        // fileName is the last part of the path. For example, /a/b/x.mp3 gives x.mp3.
        item.fileName = path != null ? new File(path).getName() : null;
    }

    /** The folder of the cache files: the app's music folder on the shared storage. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A cache file path for the key: the key's hash and the last part of its URI. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's items. Where both hold a downloaded file for one key, the other's
     * file is deleted if it is not this map's file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A copy of the other map is iterated, so its lock is not held during the merge.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine;
            synchronized (this) {
                mine = items.get(key);
                // Their item wins when this map has none, or when only theirs holds a downloaded
                // file. The item object is shared, not copied.
                if (mine == null || (!mine.cached && theirs.cached)) {
                    items.put(key, theirs);
                    continue;
                }
            }
            // Otherwise this map's item stays. Their file is deleted, outside the lock, if it
            // differs from this map's file.
            if (theirs.cached && theirs.path != null && !theirs.path.equals(mine.path)) {
                boolean deleted = new File(theirs.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, theirs.path, deleted);
                }
            }
        }
    }

    /** The map as the text of the cache file. */
    public synchronized String toJson() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("path", item.path).put("cached", item.cached)
                        .put("progress", item.progress));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the text of a cache file. */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // setPath creates the item, so the get below never returns null.
            map.setPath(key, entry.optString("path", null));
            CacheItem item = map.items.get(key);
            // A missing state or cached value, or an unknown state name, throws. A missing path
            // gives null and a missing progress gives 0.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.progress = entry.optInt("progress");
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /**
     * Callers must hold the lock. An unknown key gets a new item added.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
