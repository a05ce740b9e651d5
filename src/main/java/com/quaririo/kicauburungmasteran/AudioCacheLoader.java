/*
 * Loads one named cache file on the IntentService's worker thread. It reads the file's UTF-8 text,
 * parses it with AudioCacheMap.fromJson, registers the map with AudioCacheService under the file
 * name, then broadcasts the outcome. readFile is static and takes any Context, and
 * AudioCacheUpdater also reads through it.
 */
package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file, registers its map with AudioCacheService and reports by local
 * broadcast: LOADED, FILE_NOT_FOUND or ERROR, each with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Extra keys and broadcast actions share this prefix; a load gives, for example, PREFIX +
     * "AudioCacheLoader.broadcast.LOADED".
     */
    private static final String PREFIX = "com.quaririo.kicauburungmasteran.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request is dropped and no broadcast is sent.
        if (request == null) {
            return;
        }
        String name = request.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            AudioCacheService.registerCacheMap(name, AudioCacheMap.fromJson(readFile(this, name)));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (Exception e) {
            event = "ERROR";
        }
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        // The reply carries every extra of the request, the file name included.
        intent.putExtras(request);
        // An IntentFilter matches only if it lists each category of the intent, so receivers must
        // include the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The text of a file of the app's files folder. */
    static String readFile(Context context, String name) throws IOException {
        InputStream in = context.openFileInput(name);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at end of stream; for example, a 20000-byte file
            // is read as 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The text is decoded once from all the bytes, so a multi-byte character split across
            // two chunks stays whole.
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed even when reading or decoding throws.
            in.close();
        }
    }
}
