/*
 * Saves a registered cache map to its file from a foreground IntentService. onCreate puts the
 * service in the foreground with the cache's notification. onHandleIntent then looks the map up in
 * AudioCacheService by the request's file name, writes its JSON and broadcasts the result.
 * writeFile and notification are static, and AudioCacheUpdater also uses both of them.
 */
package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * files folder, and reports by local broadcast: SAVED or ERROR, each with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.quaririo.kicauburungmasteran.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater uses this same notification id.
        startForeground(R.id.audio_cache_file_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String name = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // The event starts as ERROR, so an unregistered name and a failed write both report ERROR;
        // only a finished write sets SAVED.
        String event = "ERROR";
        if (map != null) {
            try {
                writeFile(this, name, map);
                event = "SAVED";
            } catch (IOException e) {
                // Only an IOException is turned into ERROR here; an exception of any other type
                // ends the call before the broadcast.
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + event);
        intent.putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static void writeFile(Context context, String name, AudioCacheMap map) throws IOException {
        // Without MODE_APPEND the file is truncated, so each save replaces it with the whole map.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            // These UTF-8 bytes match the decoding in AudioCacheLoader.readFile.
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The notification of the cache's file work, on the cache's channel. */
    static Notification notification(Context context) {
        // The Builder constructor taking a channel id exists from API level 26; "audio_cache" is
        // the channel id.
        return new Notification.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }
}
