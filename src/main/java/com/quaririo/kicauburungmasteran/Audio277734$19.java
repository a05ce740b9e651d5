package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio277734$19 implements Runnable
{
    final Audio277734 this$0;

    Audio277734$19 (final Audio277734 audio)
    {
        this.this$0 = audio;
    }

    @Override
    public final void run ()
    {
        this.this$0.removeDialog (3);
        // A duration value of 1 is Toast.LENGTH_LONG.
        Toast.makeText (this.this$0, R.string.unable_to_get_track_info, 1).show ();
    }
}
