/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    private final Audio277705 audio;

    TrackInfoFailure(Audio277705 audio) {
        this.audio = audio;
    }

    // Runnable
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
