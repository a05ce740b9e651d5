package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure message instead of track info.
 */
final class Audio277712$19
    implements Runnable
{

    Audio277712$19(Audio277712 audio)
    {
        this$0 = audio;
    }

    final Audio277712 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
