package com.quaririo.kicauburungmasteran;

import android.os.Environment;

/**
 * Tells whether the audio cache may work: its files live on the shared storage, which must be
 * mounted and writable.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
