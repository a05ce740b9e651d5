package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared storage's folder of its sound type, adds it to the media store
 * and makes it the phone's ringtone, notification or alarm sound. It reports by local broadcast:
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            File target = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                    target.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the folder of the sound type, keeping its file name. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return target;
    }
}
