/*
 * Handles each request on the IntentService worker thread. It reads an AudioItem, an optional
 * asset folder and a ringtone type from the intent's extras. It then creates a media-store audio
 * entry in the storage folder for that type, copies the track's bytes into it and makes it the
 * default sound of that type. A local broadcast of RINGTONE_SET or ERROR carries the request's
 * extras back.
 */
package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Adds a track to the media store, in the shared storage's folder of its sound type, and makes it
 * the phone's ringtone, notification or alarm sound. It reports by local broadcast: RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both the extra keys and the two broadcast actions share this prefix.
     */
    private static final String PREFIX = "com.quaririo.kicauburungmasteran.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the insert, the copy and the default setting all finish.
        String result = ERROR;
        try {
            // Notification maps to the notifications folder and alarm to the alarms folder; any
            // other type value falls to ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment: "birds/kenari.mp3" gives "kenari.mp3", and a URI with no '/'
            // is used whole, because -1 + 1 is 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Text after the last dot, lowercased: "kenari.MP3" gives "mp3", while a name with no
            // dot yields the whole name.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // mp3 maps to audio/mpeg, and other extensions become audio/<extension>, so "ogg"
            // gives "audio/ogg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, "mp3".equals(extension) ? "audio/mpeg" : "audio/" + extension);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Only the flag that matches the requested type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI from insert skips the copy and leaves the result as ERROR.
            if (uri != null) {
                copy(item, folder, getContentResolver().openOutputStream(uri));
                // The default is set only after the copy, so it points at the finished audio; a
                // SecurityException here is caught below and reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // Catching here lets the broadcast below go out on every failure.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras ride along so receivers can tell which item and type the result
        // belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track, from the playlist's assets folder or from its URL. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // An asset is opened as folder + "/" + uri when a folder is given, so "sounds" with
        // "a.mp3" opens "sounds/a.mp3"; otherwise the URI is fetched as a URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write throws.
            out.close();
            in.close();
        }
    }
}
