/*
 * Run as a Runnable, it removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277724_TrackInfoErrorToast implements Runnable {
    final Audio277724 activity;

    Audio277724_TrackInfoErrorToast(Audio277724 audio277724) {
        activity = audio277724;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
