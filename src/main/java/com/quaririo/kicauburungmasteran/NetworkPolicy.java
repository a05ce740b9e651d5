package com.quaririo.kicauburungmasteran;

import android.os.Environment;

/**
 * Tells whether the audio cache may work: its files live on the shared storage, which must be
 * mounted and writable.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED means mounted read-write. Read-only storage reports another state and
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may go on: they are written to the shared storage. */
    public static boolean isDownloadAllowed() {
        // Only the storage state is checked here.
        return isStorageAvailable();
    }
}
