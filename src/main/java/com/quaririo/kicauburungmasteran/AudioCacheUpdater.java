package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in the map of a cache file that is not the current one: the map
 * registered under that name, else the one read from the file, else a new one. It saves the file
 * and reports by local broadcast: SAVED or ERROR, each with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.quaririo.kicauburungmasteran.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's notification id, so both services use one notification.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Other actions and a null intent are ignored, without a broadcast.
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String name = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String event = "SAVED";
        try {
            // A registered map is changed in place, so the map in memory and the file agree.
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.fromJson(AudioCacheLoader.readFile(this, name));
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map. Unreadable text falls through to
                    // ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            // These calls create the item if it is absent. setState tells the map's status
            // listener, if there is one.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, name, map);
        } catch (Exception e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + event);
        intent.putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
